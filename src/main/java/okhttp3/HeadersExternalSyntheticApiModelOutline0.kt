/*
 * Static helpers that build java.nio.file exceptions from a file path, an optional second path and
 * a reason, each passed unchanged to the constructor.
 */
package okhttp3

import java.nio.file.FileSystemException
import java.nio.file.NoSuchFileException

/* synthetic */
/** Outlined constructor calls for java.nio.file exception types. */
object `Headers$$ExternalSyntheticApiModelOutline0` {
    @JvmStatic
    fun m_3(file: String?, otherFile: String?, reason: String?): NoSuchFileException {
        return NoSuchFileException(file, otherFile, reason)
    }

    @JvmStatic
    fun m(file: String?, otherFile: String?, reason: String?): FileSystemException {
        return FileSystemException(file, otherFile, reason)
    }

    @JvmStatic
    fun m() {}
}
