package net.gartetix.vpn

/** The four tunnel sections. Order = display order; the key identifies the section;
    descRes/addRes null = no section description / no add button. */
enum class NodeSection(
    val key: String, val titleRes: Int, val descRes: Int?, val addRes: Int?
) {
    /**
     * Declared first, so it is displayed first. Reordering these entries changes the display
     * order.
     */
    GARTETIX("gartetix", R.string.sec_gartetix, null, null),
    MINE("personal", R.string.sec_mine, R.string.sec_mine_desc, R.string.sec_add_exit),
    SUBNET("subnet", R.string.sec_subnet, R.string.sec_subnet_desc, R.string.sec_add_subnet),
    /**
     * SHARED has a description but no add button.
     */
    SHARED("shared", R.string.sec_shared, R.string.sec_shared_desc, null)
}
