/*
 * Declares VideosAdapter with only an empty nested VideoAdapterListener interface.
 */
package com.example.savefromNew.fragment.videosAndAudios.adapter

class VideosAdapter {
    interface VideoAdapterListener
}
