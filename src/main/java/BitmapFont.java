/*
 * Draws text from bitmap glyph sheets and keeps a registry of named glyph sets, whose images are
 * loaded and released by reference count. loadFontFile parses a resource into per-font rectangle
 * tables and files each GlyphSet under its file name in fontTables. acquire loads a set's image,
 * and setFont makes a set the active font and derives its line heights. The measuring, wrapping
 * and drawing methods then map each character through charIndex to a frame rectangle and blit it
 * through drawFrame and drawClipped. All state is static and shared, so setFont must run before
 * any measuring or drawing, and the active set's image must already be loaded.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * All members are static, and per-type arrays are indexed by font type 0 or 1, the only types
 * charIndex maps.
 */
public final class BitmapFont {
	/**
	 * Active glyph set chosen by setFont; every measuring and drawing method reads its frames, and
	 * drawString also reads its image.
	 */
	private static GlyphSet font = null;
	/**
	 * Per font type, the metric glyph's height plus padding; null until setFont runs, so earlier
	 * calls that read it throw NullPointerException.
	 */
	private static byte[] lineHeights;
	/**
	 * Extra pixels per font type. setFont adds it into lineHeights, and drawLines adds it again
	 * between lines.
	 */
	private static byte[] padding = new byte[] { 0, 0 };
	/**
	 * Pixels added after each drawn glyph. The -1 for type 1 tightens digits by one pixel each,
	 * and stringWidth drops the trailing one.
	 */
	private static byte[] spacing = new byte[] { 0, -1 };
	/**
	 * Reference character per font type: its glyph's height fixes the line height, and its width
	 * is used for characters with no glyph.
	 */
	private static char[] metricChars = new char[] { 'e', '4' };
	/**
	 * Reference counts keyed by font name alone, so two files defining the same name share one
	 * count.
	 */
	private static Hashtable useCounts = new Hashtable(20);
	/**
	 * Maps a font file name to a Hashtable of font name to GlyphSet, filled by registerFont.
	 */
	private static Hashtable fontTables = new Hashtable(10);
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	/**
	 * When true, drawClipped also trims every blit to clipX, clipY, clipWidth and clipHeight.
	 * setClip turns it on and clearClip turns it off.
	 */
	private static boolean clipActive = false;

	/**
	 * Selects the active glyph set and computes both line heights from the metric glyphs. For type
	 * 0, 'e' maps to 181 + 101 - 97 = 185, so lineHeights[0] = frames[185].height + 0; for type 1,
	 * '4' maps to 289 + 4 = 293. The font must contain both glyphs.
	 */
	public static final void setFont(GlyphSet f) {
		font = f;
		lineHeights = new byte[2];

		for (int i = 0; i < 2; ++i) {
			lineHeights[i] = (byte) (font.frames[charIndex(metricChars[i], i)].height + padding[i]);
		}

	}

	// Maps a character to its glyph index in the font sheet; -1 if the font has no glyph for it.
	private static final int charIndex(char c, int fontType) {
		int index = -1;
		// A fontType other than 0 or 1 matches no case and returns -1.
		switch (fontType) {
		case 0:
			// Case is folded: 'a' and 'A' both give 181, and 'z' and 'Z' both give 206.
			if (c >= 97 && c <= 122) {
				index = 181 + c - 97;
			} else if (c >= 65 && c <= 90) {
				index = 181 + c - 65;
			} else if (c >= 48 && c <= 57) {
				// Digits '0' to '9' give 236 to 245.
				index = 236 + c - 48;
			} else if (c != 224 && c != 192) {
				if (c != 226 && c != 194) {
					if (c != 230 && c != 198) {
						if (c != 228 && c != 196) {
							if (c != 261 && c != 260) {
								if (c != 225 && c != 193) {
									if (c != 231 && c != 199) {
										if (c != 263 && c != 262) {
											if (c != 269 && c != 268) {
												if (c != 271 && c != 270) {
													if (c != 339 && c != 338) {
														if (c != 275 && c != 274) {
															if (c != 232 && c != 200) {
																if (c != 234 && c != 202) {
																	if (c != 281 && c != 280) {
																		if (c != 233 && c != 201) {
																			if (c != 283 && c != 282) {
																				if (c != 238 && c != 206) {
																					if (c != 239 && c != 207) {
																						if (c != 236
																								&& c != 204) {
																							if (c != 237
																									&& c != 205) {
																								if (c != 322
																										&& c != 321) {
																									if (c != 324
																											&& c != 323) {
																										if (c != 328
																												&& c != 327) {
																											if (c != 241
																													&& c != 209) {
																												if (c != 242
																														&& c != 210) {
																													if (c != 244
																															&& c != 212) {
																														if (c != 246
																																&& c != 214) {
																															if (c != 243
																																	&& c != 211) {
																																if (c != 345
																																		&& c != 344) {
																																	if (c != 347
																																			&& c != 346) {
																																		if (c != 353
																																				&& c != 352) {
																																			if (c != 357
																																					&& c != 356) {
																																				if (c != 249
																																						&& c != 217) {
																																					if (c != 251
																																							&& c != 219) {
																																						if (c != 363
																																								&& c != 362) {
																																							if (c != 250
																																									&& c != 218) {
																																								if (c != 252
																																										&& c != 220) {
																																									if (c != 367
																																											&& c != 366) {
																																										if (c != 253
																																												&& c != 221) {
																																											if (c != 380
																																													&& c != 379) {
																																												if (c != 378
																																														&& c != 377) {
																																													if (c != 382
																																															&& c != 381) {
																																														// Past the paired letters, three single code points
																																														// map to 300, 302 and 301, and three more pairs map
																																														// to 309, 310 and 311.
																																														if (c == 223) {
																																															index = 300;
																																														} else if (c == 161) {
																																															index = 302;
																																														} else if (c == 191) {
																																															index = 301;
																																														} else if (c != 304
																																																&& c != 305) {
																																															if (c != 350
																																																	&& c != 351) {
																																																if (c != 286
																																																		&& c != 287) {
																																																	// Punctuation lands in 207 to 235. '(', '{' and '['
																																																	// share 212, ')', '}' and ']' share 213, '-' shares
																																																	// 228 with one other code point, and '"' and '\''
																																																	// share 234.
																																																	if (c == 8470) {
																																																		index = 207;
																																																	} else if (c == 35) {
																																																		index = 208;
																																																	} else if (c == 36) {
																																																		index = 209;
																																																	} else if (c == 94) {
																																																		index = 210;
																																																	} else if (c == 38) {
																																																		index = 211;
																																																	} else if (c != 40
																																																			&& c != 123
																																																			&& c != 91) {
																																																		if (c != 41
																																																				&& c != 125
																																																				&& c != 93) {
																																																			if (c == 60) {
																																																				index = 214;
																																																			} else if (c == 62) {
																																																				index = 215;
																																																			} else if (c == 124) {
																																																				index = 216;
																																																			} else if (c == 95) {
																																																				index = 217;
																																																			} else if (c == 64) {
																																																				index = 220;
																																																			} else if (c == 58) {
																																																				index = 223;
																																																			} else if (c == 59) {
																																																				index = 224;
																																																			} else if (c == 44) {
																																																				index = 225;
																																																			} else if (c == 46) {
																																																				index = 226;
																																																			} else if (c == 43) {
																																																				index = 227;
																																																			} else if (c != 45
																																																					&& c != 2176) {
																																																				if (c == 33) {
																																																					index = 229;
																																																				} else if (c == 63) {
																																																					index = 230;
																																																				} else if (c == 42) {
																																																					index = 231;
																																																				} else if (c == 37) {
																																																					index = 232;
																																																				} else if (c == 47) {
																																																					index = 233;
																																																				} else if (c != 34
																																																						&& c != 39) {
																																																					// '=' gives 235. Anything not tested, including the
																																																					// space, keeps -1, so drawString advances by the
																																																					// metric width for it.
																																																					if (c == 61) {
																																																						index = 235;
																																																					}
																																																				} else {
																																																					index = 234;
																																																				}
																																																			} else {
																																																				index = 228;
																																																			}
																																																		} else {
																																																			index = 213;
																																																		}
																																																	} else {
																																																		index = 212;
																																																	}
																																																} else {
																																																	index = 311;
																																																}
																																															} else {
																																																index = 310;
																																															}
																																														} else {
																																															index = 309;
																																														}
																																													} else {
																																														index = 288;
																																													}
																																												} else {
																																													index = 287;
																																												}
																																											} else {
																																												index = 286;
																																											}
																																										} else {
																																											index = 285;
																																										}
																																									} else {
																																										index = 284;
																																									}
																																								} else {
																																									index = 283;
																																								}
																																							} else {
																																								index = 282;
																																							}
																																						} else {
																																							index = 281;
																																						}
																																					} else {
																																						index = 280;
																																					}
																																				} else {
																																					index = 279;
																																				}
																																			} else {
																																				index = 278;
																																			}
																																		} else {
																																			index = 277;
																																		}
																																	} else {
																																		index = 276;
																																	}
																																} else {
																																	index = 275;
																																}
																															} else {
																																index = 274;
																															}
																														} else {
																															index = 273;
																														}
																													} else {
																														index = 272;
																													}
																												} else {
																													index = 271;
																												}
																											} else {
																												index = 270;
																											}
																										} else {
																											index = 269;
																										}
																									} else {
																										index = 268;
																									}
																								} else {
																									index = 267;
																								}
																							} else {
																								index = 266;
																							}
																						} else {
																							index = 265;
																						}
																					} else {
																						index = 264;
																					}
																				} else {
																					index = 263;
																				}
																			} else {
																				index = 262;
																			}
																		} else {
																			index = 261;
																		}
																	} else {
																		index = 260;
																	}
																} else {
																	index = 259;
																}
															} else {
																index = 258;
															}
														} else {
															index = 257;
														}
													} else {
														index = 256;
													}
												} else {
													index = 255;
												}
											} else {
												index = 254;
											}
										} else {
											index = 253;
										}
									} else {
										index = 252;
									}
								} else {
									index = 251;
								}
							} else {
								index = 250;
							}
						} else {
							index = 249;
						}
					} else {
						index = 248;
					}
				} else {
					index = 247;
				}
			} else {
				index = 246;
			}
			break;
		// Type 1 holds only digits, at 289 to 298, and ':' at 299; letters, spaces and other marks
		// return -1.
		case 1:
			if (c >= 48 && c <= 57) {
				index = 289 + c - 48;
			} else if (c == 58) {
				index = 299;
			}
		}

		return index;
	}

	/**
	 * Height of one text line for the font type, without the extra padding that drawLines adds
	 * between lines.
	 */
	public static final int getLineHeight(int fontType) {
		return lineHeights[fontType];
	}

	public static final void drawString(Graphics graphics, int x, int y, String string, int fontType) {
		if (string != null) {
			Rect[] fontRects = font.frames;
			int charHeight = lineHeights[fontType];
			int x1 = x;
			// Characters without a glyph advance by the width of the metric character.
			int missingWidth = fontRects[charIndex(metricChars[fontType], fontType)].width;

			for (int i = 0; i != string.length(); ++i) {
				char c = string.charAt(i);
				int glyph;
				// An index of -1, one past the end of the sparse frame array or one that hits a
				// null slot all count as missing and only advance the pen.
				if ((glyph = charIndex(c, fontType)) >= 0 && glyph < fontRects.length && fontRects[glyph] != null) {
					Rect r = fontRects[glyph];
					int yOffset = (charHeight - r.height) / 2;
					drawFrame(graphics, font, glyph, false, x1, y + yOffset, 0, 0, 1000, 1000);
					// Spacing is added after every drawn glyph but not after a missing one. For
					// type 1 a 5-wide digit advances the pen 4.
					x1 += spacing[fontType];
					x1 += r.width;
				} else {
					x1 += missingWidth;
				}
			}

		}
	}

	/**
	 * Width of one character without spacing. It uses the same metric-character fallback as
	 * drawString, so measured and drawn widths agree for missing glyphs.
	 */
	private static int charAdvance(int fontType, char c) {
		int charIndex;
		if ((charIndex = charIndex(c, fontType)) < 0 || charIndex >= font.frames.length || font.frames[charIndex] == null) {
			charIndex = charIndex(metricChars[fontType], fontType);
		}

		return font.frames[charIndex].width;
	}

	/**
	 * Measures the text with the active font and draws it inside the box; time and speed only
	 * matter when the text is wider than the box.
	 */
	public static final void drawText(Graphics graphics, String text, int fontType, int time, int speed, boolean vCenter,
			boolean hCenter, int x, int y, int width, int height) {
		drawTextInRect(graphics, text, fontType, stringWidth(text, fontType), new Rect(x, y, width, height), time, speed,
				vCenter, hCenter);
	}

	/**
	 * Positions the text inside bounds, scrolling it back and forth when it does not fit, and
	 * draws it with the text clip set to bounds.
	 */
	private static void drawTextInRect(Graphics graphics, String text, int fontType, int textWidth, Rect bounds, int time,
			int speed, boolean vCenter, boolean hCenter) {
		int y = bounds.y;
		if (vCenter) {
			// Vertical centring: a box 20 high with 8-high lines puts the text 6 pixels below
			// bounds.y.
			y = ((bounds.height - lineHeights[fontType]) >> 1) + bounds.y;
		}

		int x = bounds.x;
		// The metric character's width is used as a margin on each side of scrolling text.
		int charWidth = stringWidth("" + metricChars[fontType], fontType);
		int availableWidth = bounds.width;
		int remainingWidth = availableWidth - textWidth;
		if (remainingWidth < 0) {
			// Text is wider than the box: scroll it back and forth over time.
			remainingWidth -= charWidth << 1;
			x += charWidth;
			int scrollRange = remainingWidth * 1000 + 500;
			int cycleTime = -scrollRange / Math.abs(speed);
			// The parity of the cycle number picks the direction, so the text moves one way over
			// one cycle and back over the next. scrollOffset truncates toward zero, so -59500
			// gives -59.
			if ((time / cycleTime & 1) == 1) {
				int scrollProgress = FixedMath.div(time % cycleTime, cycleTime);
				int scrollOffset = scrollRange / 1000;
				x = x + scrollOffset - FixedMath.mul(scrollOffset, scrollProgress);
			} else {
				int scrollProgress = FixedMath.div(time % cycleTime, cycleTime);
				int scrollOffset = scrollRange / 1000;
				x += FixedMath.mul(scrollOffset, scrollProgress);
			}
		} else if (hCenter) {
			// Centring splits the spare width: 20 spare pixels shift the text 10 right.
			x += remainingWidth >> 1;
		}

		// The previous text clip is saved before bounds replaces it, then put back. A null save
		// means none was active, and restoreClip(null) turns clipping off again.
		Rect savedClip = saveClip();
		restoreClip(bounds);
		drawString(graphics, x, y, text, fontType);
		restoreClip(savedClip);
	}

	/**
	 * Sums each character's advance plus spacing, then removes the spacing after the last glyph.
	 * For type 1, "10" with widths 5 and 4 gives 5 - 1 + 4 = 8. An empty string gives 0.
	 */
	public static final int stringWidth(String string, int fontType) {
		int totalWidth = 0;

		for (int i = 0; i < string.length(); ++i) {
			totalWidth += charAdvance(fontType, string.charAt(i));
			totalWidth += spacing[fontType];
		}

		if (totalWidth != 0) {
			totalWidth -= spacing[fontType];
		}

		return totalWidth;
	}

	/**
	 * Draws lines from startLine down until the next one would pass y + height, and returns the
	 * index of the first line not drawn (lines.length if all fit), so the caller can pass it back
	 * as startLine for the next page. Example: height 30, step 8 draws 3 lines, because a fourth
	 * would end at 32.
	 */
	public static final int drawLines(Graphics g, String[] lines, int x, int y, int width, int height, int fontType,
			int startLine, boolean centerAligned, int[] columnOffsets) {
		int charHeight = lineHeights[fontType];
		int lineHeight = charHeight + padding[fontType];
		int x1 = x;
		int y1 = y;

		int i;
		for (i = startLine; i < lines.length; ++i) {
			if (y1 + lineHeight > y + height) {
				break;
			}

			if (centerAligned) {
				if (columnOffsets != null) {
					x1 = x + (width - columnOffsets[i] >> 1);
				} else {
					x1 = x + (width - stringWidth(lines[i], fontType) >> 1);
				}
			}

			drawString(g, x1, y1, lines[i], fontType);
			y1 += lineHeight;
		}

		return i;
	}

	/**
	 * Same paging as drawLines, with extraSpacing added to every line step; a negative value packs
	 * lines tighter.
	 */
	public static final int drawLinesSpaced(Graphics g, String[] lines, int x, int y, int width, int height, int fontType,
			int startLine, int extraSpacing, boolean centerAligned, int[] columnOffsets) {
		int lineHeight = lineHeights[fontType];
		lineHeight += padding[fontType] + extraSpacing;
		int x1 = x;
		int y1 = y;

		int i;
		for (i = startLine; i < lines.length; ++i) {
			if (y1 + lineHeight > y + height) {
				break;
			}

			if (centerAligned) {
				if (columnOffsets != null) {
					x1 = x + (width - columnOffsets[i] >> 1);
				} else {
					x1 = x + (width - stringWidth(lines[i], fontType) >> 1);
				}
			}

			drawString(g, x1, y1, lines[i], fontType);
			y1 += lineHeight;
		}

		return i;
	}

	/**
	 * Draws each left line flush at x and each right line ending at x + columnWidth. rightLines
	 * needs an entry for every left index drawn. It returns the next undrawn index, as drawLines
	 * does.
	 */
	public static final int drawTwoColumnLines(Graphics g, String[] leftLines, String[] rightLines, int x, int y,
			int columnWidth, int height, int fontType, int startLine) {
		int lineHeight = lineHeights[fontType];
		lineHeight += padding[fontType];
		int y1 = y;

		int i;
		for (i = startLine; i < leftLines.length; ++i) {
			if (y1 + lineHeight > y + height) {
				break;
			}

			drawString(g, x, y1, leftLines[i], fontType);
			drawString(g, x + columnWidth - stringWidth(rightLines[i], fontType), y1, rightLines[i], fontType);
			y1 += lineHeight;
		}

		return i;
	}

	/**
	 * Splits text into lines no wider than width. Null gives null. An empty string gives a
	 * one-element array holding the text itself, because the loop never runs and lineCount stays
	 * 0.
	 */
	public static String[] wrapText(String text, int fontType, int width) {
		if (text == null) {
			return null;
		} else {
			String[] linesArray = { text };
			Vector linesVector = new Vector();
			char[] textChars = text.toCharArray();
			int lineCount = 0;
			int currentPos = 0;
			int maxLineWidth = 0;

			while (currentPos < textChars.length) {
				int startPos = currentPos;
				int lineWidth;
				int scanWidth = lineWidth = 0;
				int lastSpace = -1;
				int lastSeparator = -1;

				// Each character costs its advance plus 1, not the font's spacing, and lineWidth
				// trails scanWidth by one character. Example: width 20, all advances 4. "ab cd"
				// scans a=5, b=10, space=15, c=20, then d=25 overruns. The line breaks at the
				// space: "ab".
				while (scanWidth <= width) {
					lineWidth = scanWidth;
					scanWidth += 1 + charAdvance(fontType, textChars[currentPos]);
					// A space records a break point, '.', '-', '\\' or '/' records a separator to
					// break after, and a newline forces a break right there.
					if (textChars[currentPos] == ' ') {
						lastSpace = currentPos;
					} else if (".-\\/".indexOf(textChars[currentPos]) >= 0) {
						lastSeparator = currentPos;
					} else if (textChars[currentPos] == '\n') {
						lastSpace = currentPos;
						break;
					}

					++currentPos;
					// Reaching the end while still in width makes the whole rest the final line.
					if (currentPos >= textChars.length && scanWidth <= width) {
						lastSpace = currentPos;
						lineWidth = scanWidth;
						break;
					}
				}

				// Break at the last space, else after the last separator, else before the character that
				// ran over the width, unless it is the line's only one.
				int lineLength = (lastSpace >= 0 ? lastSpace
						: (lastSeparator >= 0 ? lastSeparator + 1 : Math.max(currentPos - 1, startPos + 1))) - startPos;
				// A break at the line's first position, such as a leading newline, yields an empty
				// string.
				linesVector.addElement(lineLength != 0 ? String.valueOf(textChars, startPos, lineLength) : "");
				maxLineWidth = Math.max(maxLineWidth, lineWidth);
				// The next line starts at the break point; the space or newline used as the break
				// is skipped, while a separator stays at the end of its line.
				currentPos = startPos + lineLength;
				++lineCount;
				if (lastSpace >= 0) {
					++currentPos;
				}
			}

			// Copies the collected lines into an exactly sized array; lineCount is non-zero for
			// any non-empty text.
			if (lineCount > 0) {
				linesArray = new String[lineCount];

				for (lineCount = 0; lineCount < linesArray.length; ++lineCount) {
					linesArray[lineCount] = (String) linesVector.elementAt(lineCount);
				}
			}

			return linesArray;
		}
	}

	/**
	 * Releases the glyph set by its own file and font name.
	 */
	public static final void release(GlyphSet font) {
		releaseByName(font.file, font.name);
	}

	/**
	 * Counts down one use of a registered font: 3 becomes 2, and a missing or 1 count drops the
	 * image and stores 0. Unknown files or names are ignored.
	 */
	public static final void releaseByName(String fileName, String fontName) {
		Hashtable fontManifest;
		if ((fontManifest = (Hashtable) fontTables.get(fileName)) != null) {
			GlyphSet font;
			if ((font = (GlyphSet) fontManifest.get(fontName)) != null) {
				Integer refCount;
				if ((refCount = (Integer) useCounts.get(fontName)) == null || refCount.intValue() == 1) {
					font.image = null;
					useCounts.put(fontName, new Integer(0));
					return;
				}

				useCounts.put(fontName, new Integer(refCount.intValue() - 1));
			}
		}

	}

	/**
	 * Acquires the glyph set by its own file and font name.
	 */
	public static final void acquire(GlyphSet font) {
		acquireByName(font.file, font.name);
	}

	/**
	 * The first use, with a count that is missing or 0, loads the image named after the font; each
	 * later call only adds one. The font must already be registered, through loadFontFile or
	 * getOrLoadFont, or nothing happens.
	 */
	public static void acquireByName(String fileName, String fontName) {
		GlyphSet font;
		if ((font = findFont(fileName, fontName)) != null) {
			Integer refCount = null;
			if ((refCount = (Integer) useCounts.get(fontName)) == null || refCount.intValue() == 0) {
				refCount = new Integer(0);
				font.image = loadImage(fontName);
			}

			useCounts.put(fontName, new Integer(refCount.intValue() + 1));
		}

	}

	/**
	 * Looks up a registered glyph set; returns null if the file was never loaded or has no font of
	 * that name.
	 */
	public static final GlyphSet findFont(String fileName, String fontName) {
		GlyphSet font = null;
		Hashtable manifest;
		if ((manifest = (Hashtable) fontTables.get(fileName)) != null) {
			font = (GlyphSet) manifest.get(fontName);
		}

		return font;
	}

	/**
	 * On a miss, parses the whole file and looks again, so the result can still be null. The image
	 * is not loaded here; acquire does that.
	 */
	public static final GlyphSet getOrLoadFont(String fileName, String fontName) {
		GlyphSet font;
		if ((font = findFont(fileName, fontName)) == null) {
			loadFontFile(fileName);
			font = findFont(fileName, fontName);
		}

		return font;
	}

	/**
	 * Creates the file's table on first use. A name already present in the file keeps its first
	 * GlyphSet, and a new one starts with a zero count and no image.
	 */
	private static void registerFont(String fileName, String fontName, Rect[] rects) {
		Hashtable manifest;
		if ((manifest = (Hashtable) fontTables.get(fileName)) == null) {
			manifest = new Hashtable(20);
			fontTables.put(fileName, manifest);
		}

		if (findFont(fileName, fontName) == null) {
			GlyphSet newFont = new GlyphSet(null, rects, fileName, fontName);
			useCounts.put(fontName, new Integer(0));
			manifest.put(fontName, newFont);
		}
	}

	/**
	 * Reads the file in this order: a skipped string, a font count, then for each font a name, a
	 * character count and that many records of five ints (glyph index, x, y, width, height). Any
	 * IOException becomes an IllegalArgumentException with no message, and the stream is closed
	 * either way.
	 */
	public static final void loadFontFile(String file) {
		DataInputStream input = null;
		try {
			input = ResourceReader.openStream(file);
			// The leading string of the file is read and skipped.
			ResourceReader.readString(input);
			int fontCount = ResourceReader.readInt(input);
			Vector rectList = new Vector(500);
			Vector indexList = new Vector(500);
			int maxIndex = -1;

			for (int fontIndex = 0; fontIndex != fontCount; ++fontIndex) {
				String fontName = ResourceReader.readString(input);
				int charCount = ResourceReader.readInt(input);

				for (int i = 0; i != charCount; ++i) {
					int charIndex = ResourceReader.readInt(input);
					int rectX = ResourceReader.readInt(input);
					int rectY = ResourceReader.readInt(input);
					int rectWidth = ResourceReader.readInt(input);
					int rectHeight = ResourceReader.readInt(input);
					if (charIndex > maxIndex) {
						maxIndex = charIndex;
					}

					rectList.addElement(new Rect(rectX, rectY, rectWidth, rectHeight));
					indexList.addElement(new Integer(charIndex));
				}

				// The array is sparse, sized by the largest index: indices 3 and 7 give length 8
				// with six null slots, which the drawing code treats as missing glyphs. No records
				// give length 0.
				Rect[] fontRects = new Rect[maxIndex + 1];
				// Reset so that the next font's array is sized from its own indices only.
				maxIndex = -1;

				for (int i = 0; i < rectList.size(); ++i) {
					Rect rect = (Rect) rectList.elementAt(i);
					fontRects[((Integer) indexList.elementAt(i)).intValue()] = rect;
				}

				// The lists are emptied so they hold one font at a time.
				rectList.removeAllElements();
				rectList.ensureCapacity(500);
				indexList.removeAllElements();
				indexList.ensureCapacity(500);
				registerFont(file, fontName, fontRects);
			}

		} catch (IOException exception) {
			throw new IllegalArgumentException();
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException exception) {
				}
			}
		}
	}

	/**
	 * Blits one frame of the set's image at x,y, trimmed to the given box and to any active text
	 * clip; mirrored flips it horizontally.
	 */
	public static final void drawFrame(Graphics graphics, GlyphSet font, int frameIndex, boolean mirrored, int x, int y,
			int clipX, int clipY, int clipWidth, int clipHeight) {
		drawClipped(graphics, font.image, mirrored, x, y, font.frames[frameIndex], clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Same as drawFrame with a fixed clip box at origin 0,0, 176 wide and 220 high.
	 */
	public static final void drawFrameAt(Graphics graphics, GlyphSet font, int frameIndex, boolean mirrored, int x,
			int y) {
		Rect frameRect = font.frames[frameIndex];
		drawClipped(graphics, font.image, mirrored, x, y, frameRect, 0, 0, 176, 220);
	}

	/**
	 * Trims the frame's visible window (x, y, width, height) against the clip box and returns
	 * early if nothing is left. destX and destY keep the untrimmed position, so the image lands
	 * where the frame belongs and only the visible window shows. Anchor 20 is Graphics.TOP |
	 * Graphics.LEFT.
	 */
	private static final void drawClipped(Graphics g, Image image, boolean mirrored, int x, int y, Rect r,
			int clipX, int clipY, int clipWidth, int clipHeight) {
		int destX = x;
		int destY = y;
		int width = r.width;
		int height = r.height;
		// Left-edge trim: x -3, width 8, clipX 0 gives newWidth 5, so width becomes 5 and x
		// becomes 0. A width of 3 would end at 0, and the method returns.
		if (x < clipX) {
			int newWidth = width + x;
			if (newWidth <= clipX) {
				return;
			}

			width = newWidth - clipX;
			x = clipX;
		}

		if (y < clipY) {
			int newHeight = height + y;
			if (newHeight <= clipY) {
				return;
			}

			height = newHeight - clipY;
			y = clipY;
		}

		// Far-edge trim: y 215, height 10 and a box 0 to 220 give height 5.
		if (height + y >= clipHeight + clipY) {
			height = clipHeight + clipY - y;
		}

		if (width + x >= clipWidth + clipX) {
			width = clipWidth + clipX - x;
		}

		// A window starting at or past the far edge of the box draws nothing.
		if (x >= clipWidth + clipX) {
			return;
		}

		if (y >= clipHeight + clipY) {
			return;
		}

		if (x < clipX) {
			width -= clipX;
			width += -x;
			x = clipX;
		}

		if (x + width > clipX + clipWidth) {
			width = clipX - clipWidth;
		}

		if (width <= 0) {
			return;
		}

		if (y < clipY) {
			height -= clipY;
			height += y;
			y = clipY;
		}

		if (y + height > clipY + clipHeight) {
			height = clipY - clipHeight;
		}

		if (height <= 0) {
			return;
		}

		// Additionally clip against the active text clip rectangle.
		if (clipActive) {
			// Text-clip left trim: x 2, width 20, clip x 10 gives width 20 - 10 + 2 = 12, starting
			// at 10.
			if (x < BitmapFont.clipX) {
				width -= BitmapFont.clipX;
				width += x;
				x = BitmapFont.clipX;
			}

			if (y < BitmapFont.clipY) {
				height -= BitmapFont.clipY;
				height += y;
				y = BitmapFont.clipY;
			}

			// Text-clip right trim: x 10, width 50, clip 10 to 40 gives width 30.
			if (x + width > BitmapFont.clipX + BitmapFont.clipWidth) {
				width = BitmapFont.clipX + BitmapFont.clipWidth - x;
			}

			if (y + height > BitmapFont.clipY + BitmapFont.clipHeight) {
				height = BitmapFont.clipY + BitmapFont.clipHeight - y;
			}
		}

		if (width > 0 && height > 0) {
			if (mirrored) {
				g.setClip(x, y, width, height);
				// drawRegion cuts the frame out of the sheet and mirrors it at destX,destY, and
				// the Graphics clip keeps only the trimmed window.
				g.drawRegion(image, r.x, r.y, r.width, r.height, Sprite.TRANS_MIRROR, destX, destY, 20);
			} else {
				g.setClip(x, y, width, height);
				// The whole sheet is drawn offset by the frame's origin, so the frame's top-left
				// lands at destX,destY and the clip hides everything else.
				g.drawImage(image, destX - r.x, destY - r.y, 20);
			}

			// Leaves the Graphics clip set to this call's box, not to whatever it was before the
			// call.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * Returns a copy of the active text clip, or null when none is active.
	 */
	private static Rect saveClip() {
		Rect oldClip = null;
		if (clipActive) {
			oldClip = new Rect(clipX, clipY, clipWidth, clipHeight);
		}

		return oldClip;
	}

	/**
	 * Null turns text clipping off; a rectangle becomes the active clip. Either way it returns the
	 * clip that was active before.
	 */
	private static Rect restoreClip(Rect rect) {
		Rect oldClip;
		if (rect == null) {
			oldClip = setClip(0, 0, 0, 0);
			clearClip();
		} else {
			oldClip = setClip(rect.x, rect.y, rect.width, rect.height);
		}

		return oldClip;
	}

	/**
	 * Always activates the given rectangle and returns the previous one, or null if none was
	 * active.
	 */
	private static Rect setClip(int x, int y, int width, int height) {
		Rect prevClip = clipActive ? new Rect(clipX, clipY, clipWidth, clipHeight) : null;
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		clipActive = true;
		return prevClip;
	}

	private static void clearClip() {
		clipActive = false;
	}

	/**
	 * Allocates a mutable image, retrying after garbage collection and a 100 ms sleep whenever the
	 * result is null or has zero size. It never returns null and can block while allocation keeps
	 * failing; exceptions from Image.createImage propagate.
	 */
	public static final Image createImage(int width, int height) {
		Image image = null;

		while (image == null) {
			if (image == null) {
				image = Image.createImage(width, height);
			}

			if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
				image = null;
				System.gc();

				try {
					Thread.sleep(100L);
				} catch (Exception e) {
				}
			}
		}

		return image;
	}

	// Loads an image, falling back between .png and .jpg and retrying until it succeeds.
	public static final Image loadImage(String path) {
		// Resource paths resolve from the root, so "font.png" becomes "/font.png". An empty path
		// throws at charAt(0).
		if (path.charAt(0) != '/') {
			path = '/' + path;
		}

		Image image = null;
		StringBuffer extBuffer = new StringBuffer();
		int itr = 0;

		// Scans back to the last '.', collecting the characters in reverse; reversing them again
		// gives the extension with its dot. "/gfx/a.PNG" splits into "/gfx/a" and ".png".
		for (itr = path.length() - 1; itr >= 0; --itr) {
			char c = path.charAt(itr);
			extBuffer.append(c);
			if (c == '.') {
				path = path.substring(0, itr);
				break;
			}
		}

		String ext = extBuffer.reverse().toString().toLowerCase();

		while (image == null) {
			if (image == null) {
				try {
					// Tries the requested extension first; if that throws, ".png" falls back to
					// ".jpg" and ".jpg" to ".png". Other extensions have no fallback.
					image = Image.createImage(path + ext);
				} catch (Exception e) {
					image = null;

					try {
						if (ext.equals(".png")) {
							image = Image.createImage(path + ".jpg");
						}

						if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
							if (ext.equals(".jpg")) {
								image = Image.createImage(path + ".png");
							}
						}
					} catch (Exception fallbackError) {
					}
				}
			}

			// Any null or zero-size result waits 200 ms and tries again, so the method only
			// returns a usable image and keeps looping while the resource cannot be loaded.
			if (image == null || image.getWidth() == 0 || image.getHeight() == 0) {
				image = null;

				try {
					Thread.sleep(200L);
				} catch (Exception e) {
				}
			}
		}

		return image;
	}
}
