// Replaces the outside host/library contract module (cloud.dorvitia.commonapi): the host's position source.
package cloud.dorvitia.commonapi;

import cloud.dorvitia.api.server.v1_2.data.Position;
import org.jetbrains.annotations.Nullable;

/** Declared in Java so Kotlin callers may write both {@code getPosition()} and {@code position}. */
public interface IPositionProvider {
    /** The current position, or null when unknown. */
    @Nullable
    Position getPosition();
}
