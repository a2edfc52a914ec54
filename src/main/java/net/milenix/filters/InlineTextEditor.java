/*
 * Holds an editable string with a caret and an anchor whose span is the selection, turns AWT key
 * events into caret moves, edits, clipboard transfers and undo or redo, and paints the selection
 * and caret. Layout comes from a Geometry given through setGeometry. Without one, line moves fall
 * back to paragraph edges or the text ends, and nothing is painted. Changes to text, caret or
 * anchor go through set, setCaret or the select methods, which call Listener.changed, while Enter,
 * Escape and Tab call Listener.finished. Edits first snapshot the prior state into a bounded undo
 * list, merging runs of single typed characters.
 */
package net.milenix.filters;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

final class InlineTextEditor {
	/**
	 * Maps character offsets to laid-out lines and positions; lines are indexed from 0 and offsets
	 * index into the editor's text.
	 */
	interface Geometry {
		int lineCount();

		int lineStart(int line);

		int lineEnd(int line);

		int lineOf(int pos);

		double caretX(int pos);

		double lineTop(int line);

		double lineHeight();

		int offsetAt(double x, double y);

		/**
		 * Extra width painted past a line end when the selection goes on to the next line: a
		 * quarter of the line height, so 20 gives 5.
		 */
		default double newlineWidth() {
			return lineHeight() * .25;
		}

		/**
		 * Never thinner than 1.5 and only wider once the line height passes 27, e.g. 36 gives 2.
		 */
		default double caretWidth() {
			return Math.max(1.5, lineHeight() / 18.0);
		}
	}

	interface Listener {
		void changed();

		void finished();
	}

	private final Listener listener;
	private Geometry geometry;
	private String text;
	/**
	 * caret is where typing lands and what arrow keys move; anchor is the fixed end of the
	 * selection and equals caret when nothing is selected.
	 */
	private int caret;
	private int anchor;
	/**
	 * Each entry is {text, caret, anchor} as it was just before an edit; undo keeps at most 200 of
	 * them.
	 */
	private final List<Object[]> undo = new ArrayList<>();
	private final List<Object[]> redo = new ArrayList<>();
	/**
	 * Time of the last single-character typed edit, or 0 so that the next typed character starts a
	 * new undo step.
	 */
	private long lastTyped;

	InlineTextEditor(String text, Listener listener) {
		this.text = text == null ? "" : text;
		this.listener = listener;
		// Starts with the caret after the last character and nothing selected.
		caret = anchor = this.text.length();
	}

	void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	String getText() {
		return text;
	}

	int getCaret() {
		return caret;
	}

	int selectionStart() {
		return Math.min(caret, anchor);
	}

	int selectionEnd() {
		return Math.max(caret, anchor);
	}

	void setCaret(int pos, boolean extend) {
		// Moving the caret ends the typing run, so the next character gets its own undo step.
		lastTyped = 0;
		// Clamped into 0..length; with extend the anchor stays put and the selection grows or
		// shrinks.
		caret = Math.max(0, Math.min(pos, text.length()));
		if (!extend) {
			anchor = caret;
		}
		listener.changed();
	}

	void selectAll() {
		anchor = 0;
		caret = text.length();
		listener.changed();
	}

	void selectWordAt(int pos) {
		if (text.isEmpty()) {
			setCaret(0, false);
			return;
		}
		var words = BreakIterator.getWordInstance();
		words.setText(text);
		// following needs an index below the length, so pos is clamped to the last character; for
		// "ab cd" and pos 5 it uses 4, finds boundary 5, and previous gives 3, selecting "cd".
		int end = words.following(Math.min(pos, text.length() - 1));
		if (end == -1) {
			end = text.length();
		}
		int start = words.previous();
		anchor = start == -1 ? 0 : start;
		caret = end;
		listener.changed();
	}

	void selectParagraphAt(int pos) {
		// Selects between the surrounding newlines, leaving both newlines out.
		anchor = paragraphStart(pos);
		caret = paragraphEnd(pos);
		listener.changed();
	}

	void type(String s) {
		// Only a single character other than space or newline may merge into the running undo
		// step, and replacing a selection always starts a new one; so "ab" typed quickly is one
		// step, and a following space takes a fresh snapshot.
		boolean wordEnd = s.equals(" ") || s.equals("\n");
		save(!wordEnd && s.length() == 1, selectionStart() != selectionEnd());
		// The caret lands right after the inserted string with nothing selected.
		int c = selectionStart() + s.length();
		set(text.substring(0, selectionStart()) + s + text.substring(selectionEnd()), c, c);
	}

	private void delete(int from, int to) {
		if (from == to) {
			return;
		}
		// Every deletion is its own undo step and ends any typing run.
		save(false);
		// Endpoints may come in either order; they are sorted and clamped to the text.
		int a = Math.max(0, Math.min(from, to));
		int b = Math.min(text.length(), Math.max(from, to));
		set(text.substring(0, a) + text.substring(b), a, a);
	}

	private void set(String t, int c, int a) {
		text = t;
		caret = Math.max(0, Math.min(c, t.length()));
		anchor = Math.max(0, Math.min(a, t.length()));
		listener.changed();
	}

	private void save(boolean typing) {
		save(typing, false);
	}

	private void save(boolean typing, boolean newStep) {
		long now = System.currentTimeMillis();
		// A snapshot is skipped only for a typed character within one second of the last one, not
		// replacing a selection, with undo non-empty; the snapshot is the state before the edit,
		// so undo returns to it.
		if (newStep || !typing || now - lastTyped > 1000 || undo.isEmpty()) {
			undo.add(new Object[] { text, caret, anchor });
			if (undo.size() > 200) {
				undo.remove(0);
			}
		}
		lastTyped = typing ? now : 0;
		// Any new edit discards the redo history.
		redo.clear();
	}

	boolean undo() {
		if (undo.isEmpty()) {
			return false;
		}
		// The state being left goes to redo so redo can come back to it.
		redo.add(new Object[] { text, caret, anchor });
		var s = undo.remove(undo.size() - 1);
		// Cleared so the next typed character does not merge into a step that is no longer on top.
		lastTyped = 0;
		set((String) s[0], (Integer) s[1], (Integer) s[2]);
		return true;
	}

	boolean redo() {
		if (redo.isEmpty()) {
			return false;
		}
		undo.add(new Object[] { text, caret, anchor });
		var s = redo.remove(redo.size() - 1);
		set((String) s[0], (Integer) s[1], (Integer) s[2]);
		return true;
	}

	private int paragraphStart(int pos) {
		// Searches for a newline before pos; none gives -1 and so 0. For "ab\ncd" and pos 4 it
		// finds 2 and returns 3.
		return text.lastIndexOf('\n', pos - 1) + 1;
	}

	private int paragraphEnd(int pos) {
		// A newline exactly at pos counts, so the end never includes the newline.
		int i = text.indexOf('\n', pos);
		return i < 0 ? text.length() : i;
	}

	private int wordLeft(int pos) {
		var words = BreakIterator.getWordInstance();
		words.setText(text);
		int p = pos;
		// Whitespace left of pos is skipped first so the jump reaches the previous word's start;
		// for "ab  cd" and pos 4 it steps to 2, and preceding(2) gives 0.
		while (p > 0 && Character.isWhitespace(text.charAt(p - 1))) {
			p--;
		}
		int b = p <= 0 ? 0 : words.preceding(p);
		return b == -1 ? 0 : b;
	}

	private int wordRight(int pos) {
		var words = BreakIterator.getWordInstance();
		words.setText(text);
		int p = pos;
		// Whitespace right of pos is skipped first, so the next boundary is the end of the
		// following word.
		while (p < text.length() && Character.isWhitespace(text.charAt(p))) {
			p++;
		}
		int b = p >= text.length() ? text.length() : words.following(p);
		return b == -1 ? text.length() : b;
	}

	/**
	 * Start or end of the caret's visual line, or of its paragraph when there is no geometry.
	 */
	private int lineEdge(boolean end) {
		if (geometry == null) {
			return end ? paragraphEnd(caret) : paragraphStart(caret);
		}
		int line = geometry.lineOf(caret);
		return end ? geometry.lineEnd(line) : geometry.lineStart(line);
	}

	private void moveVertically(int lines, boolean extend) {
		if (geometry == null) {
			setCaret(lines < 0 ? 0 : text.length(), extend);
			return;
		}
		// Keeps the caret's x and picks the offset at the middle height of the target line; going
		// past the first or last line goes to the text start or end.
		int target = geometry.lineOf(caret) + lines;
		if (target < 0) {
			setCaret(0, extend);
		} else if (target >= geometry.lineCount()) {
			setCaret(text.length(), extend);
		} else {
			setCaret(geometry.offsetAt(geometry.caretX(caret), geometry.lineTop(target) + geometry.lineHeight() / 2),
					extend);
		}
	}

	static boolean isMac() {
		// An os.name starting with "mac" in any case counts; an absent property gives false.
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	static int shortcutMask() {
		try {
			// Falls back to Ctrl when the toolkit cannot report the menu shortcut modifier.
			return Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
		} catch (Exception | Error ex) {
			return InputEvent.CTRL_DOWN_MASK;
		}
	}

	/**
	 * Typed and pressed events are routed; any other id, such as a release, is reported used. Used
	 * events are consumed.
	 */
	boolean handleKey(KeyEvent e) {
		boolean used;
		if (e.getID() == KeyEvent.KEY_TYPED) {
			used = keyTyped(e);
		} else if (e.getID() == KeyEvent.KEY_PRESSED) {
			used = keyPressed(e);
		} else {
			used = true;
		}
		if (used) {
			e.consume();
		}
		return used;
	}

	private boolean keyTyped(KeyEvent e) {
		char c = e.getKeyChar();
		int mods = e.getModifiersEx();
		// AltGr shows up as its own flag or, off macOS, as Ctrl plus Alt; such characters must
		// still be typed.
		boolean altGraph = (mods & InputEvent.ALT_GRAPH_DOWN_MASK) != 0
				|| ((mods & InputEvent.ALT_DOWN_MASK) != 0 && (mods & InputEvent.CTRL_DOWN_MASK) != 0 && !isMac());
		// Ctrl or Meta chords yield no text here; key press handles them as shortcuts and the
		// typed event is swallowed.
		if ((mods & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK)) != 0 && !altGraph) {
			return true;
		}
		// Control characters such as backspace also arrive as typed events; they are swallowed
		// because key press handles them.
		if (c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)) {
			type(String.valueOf(c));
			return true;
		}
		return true;
	}

	private boolean keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		boolean shortcut = (e.getModifiersEx() & shortcutMask()) != 0;
		boolean shift = e.isShiftDown();
		// The word modifier is Option on macOS and Ctrl elsewhere; the line modifier exists only
		// on macOS, as Command.
		boolean word = isMac() ? e.isAltDown() : e.isControlDown();
		boolean line = isMac() && e.isMetaDown();
		switch (code) {
		case KeyEvent.VK_LEFT:
		case KeyEvent.VK_KP_LEFT:
			if (line) {
				setCaret(lineEdge(false), shift);
			} else if (word) {
				setCaret(wordLeft(caret), shift);
			} else if (selectionStart() != selectionEnd() && !shift) {
				setCaret(selectionStart(), false);
			} else {
				// Steps over a whole code point so a surrogate pair is never split.
				setCaret(
						caret > 0
								? caret - Character.charCount(text.codePointBefore(caret))
								: 0,
						shift);
			}
			return true;
		case KeyEvent.VK_RIGHT:
		case KeyEvent.VK_KP_RIGHT:
			if (line) {
				setCaret(lineEdge(true), shift);
			} else if (word) {
				setCaret(wordRight(caret), shift);
			} else if (selectionStart() != selectionEnd() && !shift) {
				setCaret(selectionEnd(), false);
			} else {
				setCaret(caret < text.length() ? caret + Character.charCount(text.codePointAt(caret))
						: caret, shift);
			}
			return true;
		case KeyEvent.VK_UP:
		case KeyEvent.VK_KP_UP:
			if (line) {
				setCaret(0, shift);
			} else {
				moveVertically(-1, shift);
			}
			return true;
		case KeyEvent.VK_DOWN:
		case KeyEvent.VK_KP_DOWN:
			if (line) {
				setCaret(text.length(), shift);
			} else {
				moveVertically(1, shift);
			}
			return true;
		case KeyEvent.VK_HOME:
			// With the shortcut key Home goes to the start of the text, otherwise to the start of
			// the line.
			setCaret(shortcut ? 0 : lineEdge(false), shift);
			return true;
		case KeyEvent.VK_END:
			setCaret(shortcut ? text.length() : lineEdge(true), shift);
			return true;
		case KeyEvent.VK_BACK_SPACE:
			// Order matters: a selection is deleted first, then to line start, then a word, then
			// one code point.
			if (selectionStart() != selectionEnd()) {
				delete(selectionStart(), selectionEnd());
			} else if (line) {
				delete(lineEdge(false), caret);
			} else if (word) {
				delete(wordLeft(caret), caret);
			} else if (caret > 0) {
				delete(caret - Character.charCount(text.codePointBefore(caret)), caret);
			}
			return true;
		case KeyEvent.VK_DELETE:
			if (selectionStart() != selectionEnd()) {
				delete(selectionStart(), selectionEnd());
			} else if (word) {
				delete(caret, wordRight(caret));
			} else if (caret < text.length()) {
				delete(caret, caret + Character.charCount(text.codePointAt(caret)));
			}
			return true;
		case KeyEvent.VK_ENTER:
			// Plain Enter ends editing; Shift or Alt inserts a newline.
			if (shift || e.isAltDown()) {
				type("\n");
			} else {
				listener.finished();
			}
			return true;
		case KeyEvent.VK_ESCAPE, KeyEvent.VK_TAB:
			listener.finished();
			return true;
		default:
		}
		// Keys reaching here matched none of the cases above; without the shortcut key they are
		// swallowed, and unknown shortcuts return false so others may use them.
		if (shortcut) {
			switch (code) {
			case KeyEvent.VK_A:
				selectAll();
				return true;
			case KeyEvent.VK_C:
				if (selectionStart() != selectionEnd()) {
					toClipboard(text.substring(selectionStart(), selectionEnd()));
				}
				return true;
			case KeyEvent.VK_X:
				// The selection is only deleted once the clipboard holds it.
				if (selectionStart() != selectionEnd() && toClipboard(text.substring(selectionStart(), selectionEnd()))) {
					delete(selectionStart(), selectionEnd());
				}
				return true;
			case KeyEvent.VK_V:
				var s = fromClipboard();
				if (s != null) {
					// A paste opens its own undo step; type takes the one snapshot.
					lastTyped = 0;
					// CRLF is replaced before lone CR, so "a\r\nb\rc" becomes "a\nb\nc".
					type(s.replace("\r\n", "\n").replace('\r', '\n'));
				}
				return true;
			case KeyEvent.VK_Z:
				if (shift) {
					redo();
				} else {
					undo();
				}
				return true;
			case KeyEvent.VK_Y:
				// Shortcut+Y redoes off macOS; on macOS it is left unused.
				if (!isMac()) {
					redo();
				} else {
					return false;
				}
				return true;
			default:
				return false;
			}
		}
		return true;
	}

	private static String fromClipboard() {
		try {
			var o = Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			// A non-string or failing clipboard gives null, which the paste ignores.
			return o instanceof String ? (String) o : null;
		} catch (Exception | Error ex) {
			return null;
		}
	}

	private static boolean toClipboard(String s) {
		try {
			var sel = new StringSelection(s);
			// The selection is also passed as its own clipboard owner.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
			return true;
		} catch (Exception | Error e) {
			return false;
		}
	}

	private static final Color SELECTED_TEXT = new Color(0, 122, 255, 90);
	private static final Color CARET = new Color(0, 122, 255);

	void paintSelection(Graphics2D g) {
		if (geometry == null || selectionStart() == selectionEnd()) {
			return;
		}
		g.setColor(SELECTED_TEXT);
		// Each visual line gets the part of the selection inside it; when the selection runs past
		// this line's end, starts at or before it and another line follows, a newline-width strip
		// is added so the break looks selected, even if the selected part of the line is empty.
		for (int i = 0; i < geometry.lineCount(); i++) {
			int a = Math.max(selectionStart(), geometry.lineStart(i));
			int b = Math.min(selectionEnd(), geometry.lineEnd(i));
			boolean toNext = selectionEnd() > geometry.lineEnd(i) && selectionStart() <= geometry.lineEnd(i)
					&& i < geometry.lineCount() - 1;
			if (a < b || a == b && toNext) {
				double x1 = geometry.caretX(a);
				double x2 = geometry.caretX(b);
				if (toNext) {
					x2 += geometry.newlineWidth();
				}
				// At least 1 pixel wide.
				g.fill(new Rectangle2D.Double(x1, geometry.lineTop(i), Math.max(1, x2 - x1),
						geometry.lineHeight()));
			}
		}
	}

	void paintCaret(Graphics2D g) {
		if (geometry == null) {
			return;
		}
		// The line index is clamped into 0..lineCount-1 before use.
		int line = Math.max(0, Math.min(geometry.lineCount() - 1, geometry.lineOf(caret)));
		double x = geometry.caretX(caret);
		double y = geometry.lineTop(line);
		double h = geometry.lineHeight();
		double w = geometry.caretWidth();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0, 0, 0, 110));
		// A translucent dark shape one unit larger on every side is drawn under the caret so the
		// caret stands out on light or dark backgrounds.
		g.fill(new RoundRectangle2D.Double(x - w / 2 - 1, y - 1, w + 2, h + 2, w, w));
		g.setColor(CARET);
		g.fill(new RoundRectangle2D.Double(x - w / 2, y, w, h, w, w));
	}
}
