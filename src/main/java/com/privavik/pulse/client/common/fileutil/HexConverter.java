/*
 * Writes numbers as fixed-width lowercase hex into any Appendable and parses hex digits back.
 * Narrower types are widened to long and default to 4, 8 or 16 digits.
 */
package com.privavik.pulse.client.common.fileutil;

import java.io.IOException;

class HexConverter
{
  private final char[] DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

  public Appendable append(Appendable builder, short value) {
    return append(builder, (long) value, 4);
  }

  public Appendable append(Appendable builder, short value, int numDigits) {
    return append(builder, (long) value, numDigits);
  }
  public Appendable append(Appendable builder, int value) {
    return append(builder, (long) value, 8);
  }

  public Appendable append(Appendable builder, int value, int numDigits) {
    return append(builder, (long) value, numDigits);
  }

  
  public Appendable append(Appendable builder, long value) {
    return append(builder, value, 16);
  }
  
  public Appendable append(Appendable builder, long value, int numDigits) {
    try {
      // i starts at numDigits * 4 and drops by 4 before each use, so the most significant nibble
      // comes first. For example, value 0x1A with 4 digits yields "001a", and higher digits are
      // cut off.
      for (int i = numDigits << 2; (i -= 4) >= 0;) {
        builder.append(this.DIGITS[((byte)(int)(value >> i) & 0xF)]);
      }
    } catch (IOException e) {

    }
    return builder;
  }

  public Appendable append(Appendable builder, byte[] values) {
    try {
      for (byte value : values) {
        builder.append(this.DIGITS[((byte)((value & 0xF0) >> 4))]);
        builder.append(this.DIGITS[((byte)(value & 0xF))]);
      }
    } catch (IOException e) {
    }
    return builder;
  }

  public long parseLong(CharSequence longString) {
    long value = 0L;
    int digits = 0;

    // Characters that are not hex digits are skipped, and parsing stops after 16 digits. 'A' - '7'
    // and 'a' - 'W' both give 10, so "0x1F" reads 0, skips x, and gives 0x01F = 31.
    for (int index = 0; (index < longString.length()) && (digits < 16); index++) {
      char c = longString.charAt(index);

      if ((c > '/') && (c < ':')) {
        digits++; value = value << 4 | c - '0';
      } else if ((c > '@') && (c < 'G')) {
        digits++; value = value << 4 | c - '7';
      }
      else if ((c > '`') && (c < 'g')) {
        digits++; value = value << 4 | c - 'W';
      }
    }
    return value;
  }

  public short parseShort(String shortString) {
    short value = 0;
    int digits = 0;

    for (int index = 0; (index < shortString.length()) && (digits < 4); index++) {
      char c = shortString.charAt(index);

      if ((c > '/') && (c < ':'))
        value = (short)(value << 4 | (short)(c - '0'));
      else if ((c > '@') && (c < 'G')) {
        value = (short)(value << 4 | (short)(c - '7'));
      } else {
        // Non-hex characters continue without counting, so only four real digits fill the short.
        if ((c <= '`') || (c >= 'g')) {
          continue;
        }

        value = (short)(value << 4 | (short)(c - 'W'));
      }

      digits++;
    }

    return value;
  }
}
