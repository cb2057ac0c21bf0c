// Stand-in for the app-store billing service, which is not rebuilt here: it reaches no store, so it always answers
// unpaid (no purchases).
package billing

class PurchaseModule {
    /** The purchases the store reported at the last resume; null until the first one. */
    var purchases: List<String>? = null
        private set

    /** Called as the screen comes back: asks the store again for the user's purchases. */
    fun onResume() {
        purchases = emptyList()
    }

    /** Buys [productId]: no store is reached, so [onResult] hears at once that it was not paid. */
    fun purchase(productId: String?, onResult: (paid: Boolean) -> Unit) {
        onResult(false)
    }
}
