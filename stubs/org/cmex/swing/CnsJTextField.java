/*
 * Stand-in for the outside Swing library's CnsJTextField, which can't be had here.
 * The field keeps its text as it is typed or set, tags included: the glyph-image server that would
 * draw a tag can't be had, nor the input-method server, so the default input method is only kept
 * by name. getText(service, target) does the conversion itself instead of asking the conversion
 * server.
 */
package org.cmex.swing;

import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import arphic.CnsString;

public class CnsJTextField extends JTextField {

	private static final long serialVersionUID = 1L;
	// a tag already in the text, or else one character
	private static final Pattern UNIT = Pattern.compile("(<p p=\"[0-9A-F]\" set=\"cns\" c=\"[0-9A-F]{4}\"/>)|.", Pattern.DOTALL);
	private static final Charset CNS = Charset.forName("x-EUC-TW");

	private int maxLength = -1;
	private boolean filterMultiBytes = false;
	private boolean filterSingleByte = false;
	private boolean settingCnsText = false;
	private String defaultIme = null;

	public CnsJTextField() {
		//打字與貼上都經過這裡
		((AbstractDocument) getDocument()).setDocumentFilter(new DocumentFilter() {
			public void insertString(FilterBypass fb, int offset, String text, AttributeSet attr) throws BadLocationException {
				replace(fb, offset, 0, text, attr);
			}

			public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
				String old = fb.getDocument().getText(0, fb.getDocument().getLength());
				if(text == null || settingCnsText || accepts(old.substring(0, offset) + text + old.substring(offset + length), text)){
					fb.replace(offset, length, text, attrs);
				}else{
					UIManager.getLookAndFeel().provideErrorFeedback(CnsJTextField.this);
				}
			}
		});
	}

	private boolean accepts(String result, String inserted) {
		for(char c : inserted.toCharArray()){
			if(c < 0x80 ? filterSingleByte : filterMultiBytes){
				return false;
			}
		}
		return maxLength < 0 || result.codePointCount(0, result.length()) <= maxLength;
	}

	public void setCnsText(CnsString text) {
		settingCnsText = true;
		try{
			setText(text.toString());
		}finally{
			settingCnsText = false;
		}
	}

	public CnsString getCnsText() {
		return new CnsString(getText(), "CNS", "TAG");
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public void setFilterMultiBytes(boolean filter) {
		this.filterMultiBytes = filter;
	}

	public void setFilterSingleByte(boolean filter) {
		this.filterSingleByte = filter;
	}

	public void setDefaultIme(String ime) {
		this.defaultIme = ime;
	}

	/**
	 * Characters that the target charset can encode stay; any other that CNS 11643 holds becomes
	 * the tag of its plane and code. Tags already in the text pass through.
	 */
	public String getText(String service, String target) {
		CharsetEncoder targetEncoder = Charset.forName(target).newEncoder();
		CharsetEncoder cnsEncoder = CNS.newEncoder();
		StringBuilder converted = new StringBuilder();
		Matcher unit = UNIT.matcher(getText());
		while(unit.find()){
			String character = unit.group();
			if(unit.group(1) == null && !targetEncoder.canEncode(character) && cnsEncoder.canEncode(character)){
				// EUC-TW: two bytes are plane 1; 0x8E, 0xA0+plane and two bytes for the others
				byte[] b = character.getBytes(CNS);
				int plane = b.length == 4 ? (b[1] & 0xFF) - 0xA0 : 1;
				int code = ((b[b.length - 2] & 0xFF) << 8 | (b[b.length - 1] & 0xFF)) - 0x8080;
				character = String.format("<p p=\"%X\" set=\"cns\" c=\"%04X\"/>", plane, code);
			}
			converted.append(character);
		}
		return converted.toString();
	}
}
