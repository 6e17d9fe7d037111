package a2

/** A leaf node of the navigation tree. */
open class u0_2
