/* Implemented by the host activity: getFile hands over the scan folder (1) and the zip (2), getStatus every status. */
package cubi.casa.cubicapture

import java.io.File

interface CubiEventListener {
    fun getFile(code: Int, file: File)
    fun getStatus(code: Int, description: String)
}
