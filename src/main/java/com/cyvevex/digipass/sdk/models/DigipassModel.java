package com.cyvevex.digipass.sdk.models;

/**
 * Marker of the classes that hold or work on the Digipass data.
 */
public interface DigipassModel {
}
