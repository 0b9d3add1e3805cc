package cloud.dorvitia.library.ftp

import org.a.a.a.a.c

fun c.changeDirectory(path: String) {
    // A path without a trailing slash gets a second attempt with "/" appended, made only if the
    // first returns false.
    val success = if (path.endsWith("/")) this.j(path) else this.j(path) || this.j("$path/")
    if (!success) throw IllegalArgumentException("Could not change working directory to $path")
}
