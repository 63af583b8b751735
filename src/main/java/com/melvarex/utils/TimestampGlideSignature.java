/*
 * Glide cache key built from a long timestamp. Two signatures are equal exactly when their
 * timestamps are equal, and the timestamp's eight bytes go into the disk cache key.
 */
package com.melvarex.utils;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Key;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

/**
 * Glide signature made of an image's modification date: a new date invalidates the cached image.
 */
public class TimestampGlideSignature implements Key {

    private final long timestamp;

    public TimestampGlideSignature(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // ByteBuffer writes the long in big-endian order, so the same timestamp always adds the
        // same eight bytes.
        messageDigest.update(ByteBuffer.allocate(Long.SIZE / Byte.SIZE).putLong(timestamp).array());
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof TimestampGlideSignature && ((TimestampGlideSignature) object).timestamp == timestamp;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits as Long.hashCode does, so equal timestamps give equal
        // hashes, as equals requires.
        return (int) (timestamp ^ (timestamp >>> 32));
    }
}
