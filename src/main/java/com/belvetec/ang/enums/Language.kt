package com.belvetec.ang.enums

enum class Language(val code: String) {
    AUTO("auto"),
    RUSSIAN("ru"),
    ENGLISH("en");

    companion object {
        /** An unknown code means the system language. */
        fun fromCode(code: String): Language = entries.firstOrNull { it.code == code } ?: AUTO
    }
}
