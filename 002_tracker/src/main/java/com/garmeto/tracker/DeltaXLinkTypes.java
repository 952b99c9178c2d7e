/*
 * Tells DeltaXLink whether to look up a short code or use the URL directly.
 */
package com.garmeto.tracker;

enum DeltaXLinkTypes {
    ShortLink,LongLink
}
