package com.taltator.flitrack.vts.models

/** The map types the user may choose from, as stored at login (AppPrefs' map provider JSON). */
class MapTypeBean(var types: List<TypesEntity> = ArrayList()) {

    /** One map type: 1 normal, 2 satellite, 3 terrain, 4 hybrid. */
    class TypesEntity(var typeId: Int = 0, var typeName: String = "")
}
