/*
 * Pairs each season constant with its lower-case string id.
 */
package season

class SeasonInfo {
    enum class Season(val id: String) {
        SPRING("spring"),
        SUMMER("summer"),
        AUTUMN("autumn"),
        WINTER("winter"),
        NAKED("naked")
    }
}
