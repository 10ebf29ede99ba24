package su.selromex.elrovik.model

/** Значение, под которым константа хранится в базе данных. */
interface DbEnum {
    /**
     * Storage code can read this through the interface for any implementing enum, without knowing
     * its type.
     */
    val db: String
}
