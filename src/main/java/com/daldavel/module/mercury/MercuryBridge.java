package com.daldavel.module.mercury;

/** The bridge between Mercury's pages and the game; the dialog keeps a field of it and calls nothing on it. */
public class MercuryBridge {
}
