package com.meltevia.loadcell.product.view

/**
 * Last step of ProductListDataRunnable: refreshes the cart bar, draws the door tabs and shows the
 * products of the selected door.
 */
class ShowProductsRunnable(private val outer: ProductListDataRunnable) : Runnable {
    override fun run() {
        outer.fragment.cartItemCheck()
        outer.fragment.fillDoorList()
        outer.fragment.fillProductView(outer.fragment.doorSelected)
    }
}
