/* Stand-in for Glide's cache choices (see com.bumptech.glide.Glide). */
package com.bumptech.glide.load.engine

enum class DiskCacheStrategy { ALL }
