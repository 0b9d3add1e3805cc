/*
 * Lists two providers, and since valueOf is case-sensitive, names must match exactly.
 */
package cloud.dorvitia.library.api.data

enum class ProgrammaticProvider {
  cityscreen,
  BBDO
}
