package com.gartavan.secretary.ui

/** An attached file: either its [text] content or, for an image, its raw [bytes], with its [mime] type. */
internal class Attachment(val name: String, val isImage: Boolean, val text: String?, val bytes: ByteArray?, val mime: String)
