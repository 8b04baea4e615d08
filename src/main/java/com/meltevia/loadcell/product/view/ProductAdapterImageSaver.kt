/*
 * A task for an Anko async block that downloads a product's image with Picasso and saves the
 * bitmap to internal storage under the name held in key.
 */
package com.meltevia.loadcell.product.view

import com.meltevia.loadcell.Pojos.Product.ProductItem
import com.meltevia.loadcell.Utils.AppUtility
import com.squareup.picasso.Picasso
import kotlin.jvm.internal.Ref
import org.jetbrains.anko.AnkoAsyncContext

class ProductAdapterImageSaver(private val adapter: ProductListFragment.ProductAdapter,private val item :ProductItem,private val key: Ref.ObjectRef<Any>  ): Function1<AnkoAsyncContext<ProductListFragment.ProductAdapter>,Unit>{
    override fun invoke(receiver: AnkoAsyncContext<ProductListFragment.ProductAdapter>) {
        //Getting the image bitmap from the item images and saving them locally
        try {
            // Picasso's get() loads synchronously, so this has to run off the main thread.
            AppUtility.saveToInternalStorage(adapter.context!!, Picasso.get().load(item.image).get(), key.element as String)
        }
        catch (e : Exception){

        }
    }

}
