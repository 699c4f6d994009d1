/*
 * Holds a single 128-bit UUID string, grouped in a nested UUID object as in QM_SS1.
 */
package com.draratro.mocopilibrary.sensor

object SSC {
    //MARK: - UUID
    object UUID {
        const val SSC = "188607d7-c970-4ed6-ae7e-26d2fe215927"
    }

}
