package app.nav

/** A leaf node of the navigation tree. */
open class NavLeaf
