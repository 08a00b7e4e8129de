package tg

/**
 * The view that a runner works over.
 */
interface View
