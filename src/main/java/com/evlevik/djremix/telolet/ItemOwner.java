package com.evlevik.djremix.telolet;

/** The owner a TrackInfo is made for. */
final class ItemOwner {
}
