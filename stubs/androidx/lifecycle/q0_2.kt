package androidx.lifecycle

/**
 * Stand-in for a shrunk name the first commit calls: `q0_2.a(owner).a(X::class.java)` is
 * ViewModelProvider(owner).get(X::class.java).
 */
object q0_2 {
    @JvmStatic
    fun a(owner: ViewModelStoreOwner): Provider = Provider(ViewModelProvider(owner))

    class Provider(private val provider: ViewModelProvider) {
        fun <T : ViewModel> a(type: Class<T>): T = provider.get(type)
    }
}
