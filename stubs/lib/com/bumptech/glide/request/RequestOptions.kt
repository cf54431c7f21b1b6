/* Stand-in for Glide's request options (see com.bumptech.glide.Glide): the circle crop. */
package com.bumptech.glide.request

class RequestOptions private constructor(internal val circleCrop: Boolean) {
    companion object {
        @JvmStatic
        fun circleCropTransform(): RequestOptions = RequestOptions(true)
    }
}
