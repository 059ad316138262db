/*
 * Deletes the file at path and returns false when it was not deleted.
 */
package com.example.hikerview.utils

import android.content.Context
import java.io.File

fun deleteFileByPath(context: Context, path: String): Boolean {
    return File(path).delete()
}
