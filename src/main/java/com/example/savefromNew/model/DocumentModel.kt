package com.example.savefromNew.model

import java.io.File

/**
 * An image file and its day as text, in the adapter's "dd, MMM yyyy" pattern and default locale.
 */
class DocumentModel(val document: File, val date: String?)
