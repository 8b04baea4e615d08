package com.meltevia.loadcell.Pojos

/**
 * A product image from /getImageUrl.
 */
class ImageUrl {
    var skuId: String = ""
    var imageUrl: String = ""
}
