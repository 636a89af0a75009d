package com.briverel.khashiah;

/** How the podcast player plays remote tracks: this app streams them. */
public enum PlayerType { STREAM }
