package com.gardafen.members.sdk.utils;

/**
 * A field view whose value is a score that field rules compare against.
 */
public interface FieldScoreHandler {
    int getFieldScore();
}
