/* The kind of property scanned, passed in by the host and written into arkitData.json. */
package cubi.casa.cubicapture

import java.io.Serializable

enum class PropertyType : Serializable {
    APARTMENT, HOUSE, OFFICE, OTHER
}
