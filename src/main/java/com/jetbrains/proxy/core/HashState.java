/*
 * Holds the mutable state of a hash: eight state words, two-word counter and length, sixteen-word
 * work and mask vectors, a 128-byte input buffer with its fill count, and the output length fixed
 * at construction.
 */
package com.jetbrains.proxy.core;

final class HashState {

  final long[] hashState    = new long[8];

  final long[] counterWords = new long[2];
  final long[] lengthWords = new long[2];
  boolean  finalized = false;

  final long[] workVector = new long[16];
  final long[] maskVector = new long[16];
  final byte[] buffer = new byte[128];
  int bufferFill;

  final int outLength;

  private final int rounds = 2;

  HashState(final int length) {
    outLength = length;
  }

}
