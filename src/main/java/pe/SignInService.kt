package pe

/**
 * The platform's account service (sign-in and the like). It is not rebuilt here: the host hands
 * in a plain one that offers nothing.
 */
interface SignInService
