import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet: one image cut into regions, sequences of frames that show those regions, and for
 * font sheets the device font used to draw text. Loaded by {@link #load(int)} from
 * <code>/sheets/&lt;id&gt;.txt</code> and <code>/sheets/&lt;id&gt;.png</code>.
 * <p>
 * Sheet indices (GameEngine.spriteSheets):
 * <pre>
 *  1      map tiles, kind 0 (12x12 grid: 0 floor, 1 floor dark, 2 wall, 3 wall dark, 4 water,
 *         5 grass, 6 door, 7 hazard)
 *  2      hero (sequences 100-101 lift: 7 frames, 106-107 throw: 9 frames)
 *  3      enemies (same lift/throw lengths)
 *  4      world objects
 *  5      label font (kind 2, device font, no image)
 *  6-9    item icons (Game.images[item property 0])
 *  12     label pointer (drawTile region 0)
 *  16     spawned object (sequence 71; 24-26 add overlays from 26)
 *  26     overlays (sequences 3-7)
 *  27     hint bubble (sequence 72, drawn at 160,192) and crosshair corners (sequences 48-55)
 *  28     effects and the tracker projectile (sequence 10 for its child)
 *  31, 32, 37, 40  spawned objects
 * </pre>
 * Text format: tokens separated by white space, '#' starts a comment, numbers are decimal or 0x
 * hex. Lines, in this order:
 * <pre>
 *  kind K                       0 tile grid, 1 sprites, 2 font
 *  grid COLS ROWS W H OX OY     adds COLS*ROWS regions of W x H cut row by row from (0,0)
 *  region X Y W H OX OY         adds one region: source rectangle and draw offset
 *  default FRAMES DURATION R    every sequence not given by a seq line: FRAMES frames of DURATION,
 *                               frame f showing region (R + f) modulo the region count
 *  seq ID FRAMES                one sequence, followed by FRAMES groups "REGION OX OY DURATION"
 *  font SIZE COLOR              font sheets: device font size (0 small, 1 medium, 2 large), RGB
 * </pre>
 * Durations are in units of 62 animation ticks and are at least 1; frame counts are at least 1, so
 * any sequence id can be played.
 */
final class SpriteSheet {

	/** Transforms for the flip flags: bit 0 mirrors horizontally, bit 1 vertically. */
	private static final int[] TRANSFORMS = {
		Sprite.TRANS_NONE,
		Sprite.TRANS_MIRROR,
		Sprite.TRANS_MIRROR_ROT180,
		Sprite.TRANS_ROT180
	};

	/** Tint of each variant (setVariant); 3 is the stunned flash. */
	private static final int[] TINTS = { -1, 0xFF4040, 0x4060FF, 0xFFFFFF };

	/** Size of the text last measured by {@link #measureText(String, int[])}. */
	static int textWidth, textHeight;

	/** 0 uniform tile grid, 1 sprites, 2 font. */
	int kind;

	/** The sheet image, or null (font sheets, or when it could not be read). */
	Image image;

	/** Tinted copies of the image, made when a variant is first drawn. */
	private Image[] variants = new Image[TINTS.length];

	/** Variant chosen by setVariant for the next draws. */
	int variant;

	/** Regions: source rectangle in the image and draw offset. */
	int regionCount;
	/**
	 * Six parallel arrays indexed by region id. addRegion grows them together, doubling from 8, so
	 * only the first regionCount entries hold regions.
	 */
	int[] rx = new int[8], ry = new int[8], rw = new int[8], rh = new int[8];
	int[] rox = new int[8], roy = new int[8];

	/** Sequences given by seq lines, indexed by id; a null entry uses the default. */
	int[][] seqRegion = new int[0][], seqOx = new int[0][], seqOy = new int[0][], seqDur = new int[0][];

	/** Default sequence: frame count, duration and first region. */
	int defaultFrames = 1, defaultDuration = 1, defaultRegion = 0;

	/** Font sheets: device font, text colour and line alignment (Graphics anchor bits). */
	Font font;
	int textColor;
	int align = Graphics.LEFT;

	/**
	 * Loads sheet <code>id</code> from /sheets/&lt;id&gt;.txt and /sheets/&lt;id&gt;.png.
	 * @return the sheet, or null if there is no text resource for it
	 */
	static SpriteSheet load(int id) {
		SpriteSheet sheet = new SpriteSheet();
		String text = GameEngine.readResource(resourceName(id, ".txt"));
		if (text == null) {
			return null;
		}
		// The text is parsed first because its kind decides whether an image is read at all; kind
		// 2 (font) sheets never get one.
		sheet.parse(text.getBytes(), id);
		if (sheet.kind != 2) {
			InputStream in = sheet.getClass().getResourceAsStream(resourceName(id, ".png"));
			if (in != null) {
				try {
					// A read failure leaves image null. The sheet still loads, and every drawTile
					// then draws nothing.
					sheet.image = Image.createImage(in);
				} catch (IOException e) {
					sheet.image = null;
				} finally {
					try { in.close(); } catch (IOException e) { }
				}
			}
		}
		return sheet;
	}

	// "/sheets/<id><suffix>", built without string concatenation (CLDC has no StringBuilder)
	private static String resourceName(int id, String suffix) {
		return new StringBuffer("/sheets/").append(id).append(suffix).toString();
	}

	//=========================================================
	// parsing
	//=========================================================

	private void parse(byte[] text, int id) {
		// Parse state lives in GameEngine statics, so only one text can be parsed at a time.
		GameEngine.parseText = text;
		GameEngine.parsePos = 0;
		String word;
		while ((word = GameEngine.nextWord(false)) != null) {
			if (word.equals("kind")) {
				kind = GameEngine.nextNumber();
			} else if (word.equals("grid")) {
				// Regions are appended row by row after any already added, so region ids depend on
				// line order. Example: grid 12 12 16 16 0 0 makes region 27 the tile at row 2,
				// column 3, cut from (48, 32).
				int cols = GameEngine.nextNumber(), rows = GameEngine.nextNumber(), w = GameEngine.nextNumber(), h = GameEngine.nextNumber(), ox = GameEngine.nextNumber(), oy = GameEngine.nextNumber();
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						addRegion(c * w, r * h, w, h, ox, oy);
					}
				}
			} else if (word.equals("region")) {
				addRegion(GameEngine.nextNumber(), GameEngine.nextNumber(), GameEngine.nextNumber(), GameEngine.nextNumber(), GameEngine.nextNumber(), GameEngine.nextNumber());
			} else if (word.equals("default")) {
				// Frame count and duration are clamped to 1 so that getFrameCount and getDuration
				// never return 0 for an unlisted sequence.
				defaultFrames = Math.max(1, GameEngine.nextNumber());
				defaultDuration = Math.max(1, GameEngine.nextNumber());
				defaultRegion = GameEngine.nextNumber();
			} else if (word.equals("seq")) {
				int seq = GameEngine.nextNumber();
				int frames = GameEngine.nextNumber();
				// Ids index the arrays directly, so a seq 500 line makes them 501 long. Ids in
				// between stay null and use the default.
				if (seq < 0 || frames < 1) {
					throw new IllegalArgumentException(new StringBuffer("sheet ").append(id)
							.append(": bad seq ").append(seq).toString());
				}
				if (seq >= seqRegion.length) {
					seqRegion = grow(seqRegion, seq + 1);
					seqOx = grow(seqOx, seq + 1);
					seqOy = grow(seqOy, seq + 1);
					seqDur = grow(seqDur, seq + 1);
				}
				// A repeated seq id replaces the earlier frames.
				seqRegion[seq] = new int[frames];
				seqOx[seq] = new int[frames];
				seqOy[seq] = new int[frames];
				seqDur[seq] = new int[frames];
				for (int f = 0; f < frames; f++) {
					seqRegion[seq][f] = GameEngine.nextNumber();
					seqOx[seq][f] = GameEngine.nextNumber();
					seqOy[seq][f] = GameEngine.nextNumber();
					// Only the duration is checked here; a region id outside the sheet makes that
					// frame draw nothing.
					seqDur[seq][f] = Math.max(1, GameEngine.nextNumber());
				}
			} else if (word.equals("font")) {
				int size = GameEngine.nextNumber();
				textColor = GameEngine.nextNumber();
				// Any size other than 1 or 2 gives the small font.
				font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
						size == 2 ? Font.SIZE_LARGE : (size == 1 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL));
			} else {
				// Any other word ends the load with this exception, which load does not catch.
				throw new IllegalArgumentException(new StringBuffer("sheet ").append(id)
						.append(": unknown word ").append(word).toString());
			}
		}
		GameEngine.parseText = null;
	}

	private void addRegion(int x, int y, int w, int h, int ox, int oy) {
		if (regionCount == rx.length) {
			// rx starts with 8 entries, so the capacity is never doubled from 0.
			int capacity = regionCount * 2;
			rx = grow(rx, capacity); ry = grow(ry, capacity); rw = grow(rw, capacity); rh = grow(rh, capacity);
			rox = grow(rox, capacity); roy = grow(roy, capacity);
		}
		rx[regionCount] = x;
		ry[regionCount] = y;
		rw[regionCount] = w;
		rh[regionCount] = h;
		rox[regionCount] = ox;
		roy[regionCount] = oy;
		regionCount++;
	}

	private static int[] grow(int[] array, int length) {
		int[] grown = new int[length];
		// This copies the whole old array, so length must not be less than array.length; both
		// callers only grow.
		System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	private static int[][] grow(int[][] array, int length) {
		int[][] grown = new int[length][];
		System.arraycopy(array, 0, grown, 0, array.length);
		return grown;
	}

	//=========================================================
	// sequences and regions
	//=========================================================

	private boolean listed(int seq) {
		return seq >= 0 && seq < seqRegion.length && seqRegion[seq] != null;
	}

	/** Number of frames of a sequence, at least 1. */
	int getFrameCount(int seq) {
		// Seq lines always give at least one frame and the default is clamped to 1, so this is at
		// least 1.
		return listed(seq) ? seqRegion[seq].length : defaultFrames;
	}

	/** Duration of a frame in units of 62 ticks, at least 1. */
	int getDuration(int seq, int frame) {
		if (listed(seq)) {
			return seqDur[seq][clampFrame(seq, frame)];
		}
		return defaultDuration;
	}

	/** Region shown by a frame. */
	int getFrameRegion(int seq, int frame) {
		if (listed(seq)) {
			return seqRegion[seq][clampFrame(seq, frame)];
		}
		// Unlisted sequences step through the regions from defaultRegion and wrap: defaultRegion
		// 5, frame 9 and 12 regions show region 2. A negative frame counts as 0. With no regions
		// this gives 0, which hasRegion rejects.
		return regionCount == 0 ? 0 : (defaultRegion + Math.max(frame, 0)) % regionCount;
	}

	/** Offset of a frame, added to the region's own offset. */
	int getFrameOffsetX(int seq, int frame) {
		return listed(seq) ? seqOx[seq][clampFrame(seq, frame)] : 0;
	}

	int getFrameOffsetY(int seq, int frame) {
		return listed(seq) ? seqOy[seq][clampFrame(seq, frame)] : 0;
	}

	/**
	 * Callers check listed first. Frames past either end hold the first or last frame instead of
	 * throwing.
	 */
	private int clampFrame(int seq, int frame) {
		int last = seqRegion[seq].length - 1;
		return frame < 0 ? 0 : (frame > last ? last : frame);
	}

	private boolean hasRegion(int id) {
		return id >= 0 && id < regionCount;
	}

	/** Draw offset of a region from the anchor point. */
	int getRegionOffsetX(int id) {
		return hasRegion(id) ? rox[id] : 0;
	}

	int getRegionOffsetY(int id) {
		return hasRegion(id) ? roy[id] : 0;
	}

	int getRegionWidth(int id) {
		return hasRegion(id) ? rw[id] : 0;
	}

	int getRegionHeight(int id) {
		return hasRegion(id) ? rh[id] : 0;
	}

	int getKind() {
		return kind;
	}

	//=========================================================
	// variants
	//=========================================================

	/** Selects the colour variant of the next draws (0 normal, 1 red, 2 blue, 3 white flash). */
	void setVariant(int newVariant) {
		variant = newVariant;
	}

	/** The image for the current variant; tinted copies are made on first use. */
	private Image currentImage() {
		// Variant 0 or below draws the sheet itself. Larger variants wrap modulo 4, so 4 is normal
		// again.
		if (image == null || variant <= 0) {
			return image;
		}
		int v = variant % TINTS.length;
		if (v == 0) {
			return image;
		}
		// Each tinted copy is built once from the whole image, as large as the sheet, and kept for
		// the life of the sheet.
		if (variants[v] == null) {
			int w = image.getWidth(), h = image.getHeight();
			int[] argb = new int[w * h];
			image.getRGB(argb, 0, w, 0, 0, w, h);
			// Example: tint 0xFF4040 (variant 1) turns pixel 0x202020 into 0x8F3030.
			int tint = TINTS[v];
			for (int i = 0; i < argb.length; i++) {
				int p = argb[i];
				// Each colour channel goes half way to the tint; alpha is kept.
				int r = (((p >> 16) & 0xFF) + ((tint >> 16) & 0xFF)) >> 1;
				int g = (((p >> 8) & 0xFF) + ((tint >> 8) & 0xFF)) >> 1;
				int b = ((p & 0xFF) + (tint & 0xFF)) >> 1;
				argb[i] = (p & 0xFF000000) | (r << 16) | (g << 8) | b;
			}
			// The last argument keeps the per-pixel alpha of the source.
			variants[v] = Image.createRGBImage(argb, w, h, true);
		}
		return variants[v];
	}

	/**
	 * A copy of region id with the draw effects that are on in GameEngine.drawFlags, read from
	 * GameEngine.effectParams as GameObject.drawPulsingTint and TileAnimator.draw set them. Effect 8
	 * moves each colour channel toward the colour [3] by ([1] & 0xFF) / 256 (-128: half way) and
	 * draws at alpha [2]; effect 10 draws at alpha [1] (0-255, from the animator's effectAlpha).
	 */
	private Image effectImage(Image img, int id) {
		// Only the region is copied, so drawTile reads it from (0, 0). The copy is not cached; a
		// new image is made on every draw while effect 8 or 10 is on.
		int w = rw[id], h = rh[id];
		int[] argb = new int[w * h];
		img.getRGB(argb, 0, w, rx[id], ry[id], w, h);
		// Shift binds tighter than &, so this tests bit 8 of drawFlags.
		int[] tint = (GameEngine.drawFlags & 1 << 8) != 0 ? GameEngine.effectParams[8] : null;
		// Without effect 8 the alpha starts at 255, so effect 10 alone scales by [1]. With both
		// effects, alpha 128 and [1] 128 give 128 * 128 / 255 = 64.
		int alpha = tint != null ? tint[2] : 255;
		if ((GameEngine.drawFlags & 1 << 10) != 0) {
			alpha = alpha * GameEngine.effectParams[10][1] / 255;
		}
		for (int i = 0; i < argb.length; i++) {
			int p = argb[i];
			if (tint != null) {
				int k = tint[1] & 0xFF;
				// Operator precedence makes this (alpha bits) | (red << 16) | (green << 8) | blue.
				// mix keeps each channel within 0-255.
				p = p & 0xFF000000 | mix(p >> 16, tint[3] >> 16, k) << 16 | mix(p >> 8, tint[3] >> 8, k) << 8
						| mix(p, tint[3], k);
			}
			// The source alpha is scaled, not replaced, so transparent pixels stay transparent.
			// >>> keeps the alpha byte unsigned.
			argb[i] = ((p >>> 24) * alpha / 255) << 24 | p & 0xFFFFFF;
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	/** Colour channel a (the low byte) moved toward channel b by k / 256. */
	private static int mix(int a, int b, int k) {
		a &= 0xFF;
		// Example: a 32, b 255 and k 128 give 32 + (223 * 128 >> 8) = 143. With k at most 255 the
		// result never quite reaches b, and the arithmetic shift rounds a downward move toward
		// minus infinity.
		return a + (((b & 0xFF) - a) * k >> 8);
	}

	//=========================================================
	// drawing
	//=========================================================

	/**
	 * Draws a frame of a sequence with its anchor at (x, y). Flags bit 0 mirrors horizontally and
	 * bit 1 vertically, around the anchor; hx, hy are added to the position unmirrored.
	 */
	void drawFrame(Graphics g, int seq, int frame, int x, int y, int flags, int hx, int hy) {
		// The frame offset flips with the frame, so the frame stays on the same side of the
		// anchor.
		int ox = getFrameOffsetX(seq, frame);
		int oy = getFrameOffsetY(seq, frame);
		drawTile(g, getFrameRegion(seq, frame), (flags & 1) != 0 ? x - ox : x + ox,
				(flags & 2) != 0 ? y - oy : y + oy, flags, hx, hy);
	}

	/**
	 * Draws a region with its anchor at (x, y): unflipped at (x + offset x, y + offset y); mirrored
	 * horizontally (flags bit 0) at x - offset x - width, vertically (bit 1) at y - offset y - height.
	 */
	void drawTile(Graphics g, int id, int x, int y, int flags, int hx, int hy) {
		Image img = currentImage();
		if (img == null || !hasRegion(id)) {
			return;
		}
		// This mirrors about the anchor. Offset -8, width 16 and x 100 cover 92-108 unflipped;
		// mirrored, the region starts at 100 + 8 - 16 = 92, the same span reflected about 100.
		int dx = (flags & 1) != 0 ? x - rox[id] - rw[id] : x + rox[id];
		int dy = (flags & 2) != 0 ? y - roy[id] - rh[id] : y + roy[id];
		int sx = rx[id], sy = ry[id];
		// The variant tint from currentImage comes before these effects, since effectImage reads
		// from img.
		if ((GameEngine.drawFlags & (1 << 8 | 1 << 10)) != 0) {
			img = effectImage(img, id);
			sx = 0;
			sy = 0;
		}
		// Only flag bits 0 and 1 choose the transform. hx and hy are added after mirroring, so
		// they are never flipped.
		g.drawRegion(img, sx, sy, rw[id], rh[id], TRANSFORMS[flags & 3], dx + hx, dy + hy,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Kind 0: draws tile <code>id</code> with its top-left corner at (x, y), flipped in place by attr
	 * bit 0 (horizontal) and bit 1 (vertical).
	 */
	void drawTile(Graphics g, int id, int x, int y, int attr) {
		Image img = currentImage();
		if (img == null || !hasRegion(id)) {
			return;
		}
		// Tile draws ignore region offsets and the effect flags. The flip stays inside the tile's
		// own rectangle.
		g.drawRegion(img, rx[id], ry[id], rw[id], rh[id], TRANSFORMS[attr & 3], x, y,
				Graphics.TOP | Graphics.LEFT);
	}

	//=========================================================
	// text (font sheets)
	//=========================================================

	private Font textFont() {
		// A sheet with no font line falls back to the device default font, which is then kept.
		if (font == null) {
			font = Font.getDefaultFont();
		}
		return font;
	}

	/** Inserts line breaks so that no line is wider than <code>width</code> pixels. */
	String wrapText(String s, int width) {
		if (s == null) {
			return null;
		}
		Font f = textFont();
		StringBuffer out = new StringBuffer();
		String line = "";
		int i = 0;
		int textLength = s.length();
		// The loop runs one past the last word, so empty text, or text ending in a space or line
		// break, still flushes its last line. Empty text gives "".
		while (i <= textLength) {
			// the next word, up to a space, a line break or the end
			int end = i;
			while (end < textLength && s.charAt(end) != ' ' && s.charAt(end) != '\n') {
				end++;
			}
			String word = s.substring(i, end);
			String joined = line.length() == 0 ? word
					: new StringBuffer(line).append(' ').append(word).toString();
			if (f.stringWidth(joined) <= width) {
				line = joined;
			} else {
				if (line.length() > 0) {
					out.append(line).append('\n');
				}
				// a word wider than the line is cut where it no longer fits
				while (word.length() > 1 && f.stringWidth(word) > width) {
					int k = word.length() - 1;
					while (k > 1 && f.stringWidth(word.substring(0, k)) > width) {
						k--;
					}
					out.append(word.substring(0, k)).append('\n');
					word = word.substring(k);
				}
				line = word;
			}
			// A line break in the text always ends the line. The last line gets no trailing break.
			if (end >= textLength || s.charAt(end) == '\n') {
				out.append(line);
				if (end < textLength) {
					out.append('\n');
				}
				line = "";
			}
			i = end + 1;
		}
		return out.toString();
	}

	/**
	 * Measures text split at line breaks into {@link #textWidth} (widest line) and
	 * {@link #textHeight} (line count times the font height); also into out[0], out[1] if given.
	 */
	void measureText(String s, int[] out) {
		Font f = textFont();
		int w = 0, lines = 0;
		if (s != null) {
			int start = 0;
			while (true) {
				// Every break starts a line, so "a\n" counts two lines and "" counts one. null
				// measures as 0 by 0.
				int end = s.indexOf('\n', start);
				String line = end < 0 ? s.substring(start) : s.substring(start, end);
				w = Math.max(w, f.stringWidth(line));
				lines++;
				if (end < 0) {
					break;
				}
				start = end + 1;
			}
		}
		// These static fields are shared by every sheet, and drawText overwrites them too.
		textWidth = w;
		textHeight = lines * f.getHeight();
		if (out != null && out.length >= 2) {
			out[0] = textWidth;
			out[1] = textHeight;
		}
	}

	/** Horizontal alignment of each line inside the text block (Graphics LEFT, HCENTER, RIGHT). */
	void setAlignment(int anchor) {
		align = anchor;
	}

	/**
	 * Draws text in the sheet's colour with the block placed at (x, y) by <code>anchor</code>
	 * (Graphics LEFT/HCENTER/RIGHT and TOP/VCENTER/BOTTOM bits; 3 centres it). With
	 * <code>multiLine</code> the text is split at line breaks, each line aligned by setAlignment.
	 */
	void drawText(Graphics g, String s, int x, int y, int anchor, boolean multiLine) {
		if (s == null) {
			return;
		}
		Font f = textFont();
		if (multiLine) {
			measureText(s, null);
		} else {
			textWidth = f.stringWidth(s);
			textHeight = f.getHeight();
		}
		// HCENTER is tested before RIGHT and VCENTER before BOTTOM. With neither bit set, the
		// point is the block's left or top edge.
		int left = x, top = y;
		if ((anchor & Graphics.HCENTER) != 0) {
			left -= textWidth / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			left -= textWidth;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			top -= textHeight / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top -= textHeight;
		}
		// Font and colour are restored afterwards, so the caller's Graphics state is left
		// unchanged.
		Font oldFont = g.getFont();
		int oldColor = g.getColor();
		g.setFont(f);
		g.setColor(textColor);
		int start = 0;
		while (true) {
			// Without multiLine the whole string is one line, line breaks included.
			int end = multiLine ? s.indexOf('\n', start) : -1;
			String line = end < 0 ? s.substring(start) : s.substring(start, end);
			int lx = left;
			// Lines are aligned within the block width found above, not within the screen.
			if ((align & Graphics.HCENTER) != 0) {
				lx += (textWidth - f.stringWidth(line)) / 2;
			} else if ((align & Graphics.RIGHT) != 0) {
				lx += textWidth - f.stringWidth(line);
			}
			g.drawString(line, lx, top, Graphics.TOP | Graphics.LEFT);
			top += f.getHeight();
			if (end < 0) {
				break;
			}
			start = end + 1;
		}
		g.setFont(oldFont);
		g.setColor(oldColor);
	}
}
