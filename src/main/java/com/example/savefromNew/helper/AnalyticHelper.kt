/*
 * An empty class; MainActivity hands a new instance to ImagesAdapter.
 */
package com.example.savefromNew.helper

class AnalyticHelper
