/*
 * A one-row panel of four titled cells shows a text, two charset choosers and the result of a byte
 * round trip. The converted text is built by encoding the original label's text with the first
 * chosen charset, then decoding those bytes with the second. A blank choice means the platform
 * default charset. Every selection change and every setText call recomputes the result, and a
 * charset error shows its exception message in place of the text.
 */
package dksh.guitool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/** 
 * 显示一段文字的字符集和转换后的字符集的转换器界面
 */ 
public class CharsetConverter extends JPanel
{
	/**
	 * It holds a sorted list of charset aliases with an empty string first, which getText treats
	 * as the platform default.
	 */
	public static final String[] DEFAULT_CHARSET_LIST;
	
	final String[] charsetList;
	final JLabel originalText;
	final JComboBox getByteEncode;
	final JComboBox newStringEncode;
	final JLabel convertedText;
	
	static
	{
        // availableCharsets is keyed by canonical name, but only each entry's aliases are
        // gathered, not the keys.
        SortedMap<String, Charset> charsetMap = Charset.availableCharsets();  
        Set<String> keySet = charsetMap.keySet();  
        Iterator<String> keyIterator = keySet.iterator();
        
        ArrayList<String> charsets = new ArrayList<String>();
        
        while (keyIterator.hasNext())
        { 
        	Charset charset = charsetMap.get(keyIterator.next());
        	
        	Iterator<String> aliasIterator = charset.aliases().iterator();
        	while( aliasIterator.hasNext() )
        	{
        		charsets.add(aliasIterator.next());
        	}
        }
        Collections.sort(charsets);
        // The blank is inserted after sorting so that it always stays at index 0.
        charsets.add(0,"");//空的表示不选择
        
        DEFAULT_CHARSET_LIST = charsets.toArray(new String[charsets.size()]);
	}
	
	public CharsetConverter(String originalText)
	{
		this(DEFAULT_CHARSET_LIST, originalText);
	}
	
	public CharsetConverter(String[] charsetList, String originalText)
	{
		super(new GridLayout(1,4,3,3));
		
		boolean containBlank = false;
		//检查列表中是否含有空的元素
		for( String charset : charsetList )
		{
			if( "".equals(charset) )
			{
				containBlank = true;
				break;
			}
		}
		
		// getText needs the blank entry to mean the default charset. If it is missing, a copy with
		// "" first is made and the caller's array is left unchanged, so the list is never empty.
		if( !containBlank )
		{
			String[] newCharsetList = new String[charsetList.length + 1];
			newCharsetList[0] = "";
			System.arraycopy(charsetList, 0, newCharsetList, 1, charsetList.length);
		
			this.charsetList = newCharsetList;
		}
		else
		{
			this.charsetList = charsetList;
		}
		
		this.originalText = new JLabel(originalText, JLabel.CENTER);
		
		// Both combo boxes share one array and start on its first element.
		getByteEncode = new JComboBox(this.charsetList);
		newStringEncode = new JComboBox(this.charsetList);
		
		// This must run after both combo boxes exist, because getText reads their selections. With
		// the initial selections it shows the text round-tripped through the default charset.
		convertedText = new JLabel(getText(), JLabel.CENTER);
		
		add(BorderTool.addTitledBorder(this.originalText, "Original"));
		add(BorderTool.addTitledBorder(getByteEncode, "GetByte Charset"));
		add(BorderTool.addTitledBorder(newStringEncode, "Construct Charset"));
		add(BorderTool.addTitledBorder(convertedText, "Converted"));
		
		// A change to either chooser recomputes the result from the current original label.
		getByteEncode.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				CharsetConverter.this.convertedText.setText(getText());
			}
		});
		newStringEncode.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e)
			{
				CharsetConverter.this.convertedText.setText(getText());
			}
		});
		
	}
	
	public void setText(String text)
	{
		originalText.setText(text);
		convertedText.setText(getText());
	}
	
	public String getText()
	{
		byte[] data;
		
		// An unknown or unsupported charset name throws, and the message is returned instead of
		// converted text.
		if( "".equals(getByteEncode.getSelectedItem()) )
		{
			data = originalText.getText().getBytes();
		}
		else
		{
			try 
			{
				data = originalText.getText().getBytes((String)getByteEncode.getSelectedItem());
			}
			catch (Exception e)
			{
				return e.getMessage();
			}
		}
		
		// The decode uses the same rule: blank means the default charset, and an error returns the
		// exception message.
		if( "".equals(newStringEncode.getSelectedItem()) )
		{
			return new String(data);
		}
		else
		{
			try 
			{
				return new String(data, (String)newStringEncode.getSelectedItem());
			}
			catch (Exception e)
			{
				return e.getMessage();
			}
		}
	}
	
	
	public static void main(String[] args)
	{
		LookAndFeel.setDefault();
		CharsetConverter cc = new CharsetConverter("中文");
		
		JFrame jf = new JFrame("CharsetConverter");
		jf.setLayout(new BorderLayout());
		jf.add(cc, BorderLayout.CENTER);
		jf.pack();
		jf.setLocationRelativeTo(null);//relative to center
		jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		jf.setVisible(true);
	}
	
}
