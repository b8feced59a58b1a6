/*
 * Shows a Swing window where the user types a character into a CnsJTextField and presses one of
 * two buttons to look it up or download it through URLs handed to BrowserControl.displayURL. The
 * constructor reads every setting from the init resource bundle, configures the field and the
 * Global server lists, starts a worker thread and builds the panel, all before main shows the
 * window. Each button calls getConvertedText, which hands the conversion to the worker thread
 * through shared counters and waits up to 30 seconds for the result. The converted text then
 * becomes either a page and code cut from a tag starting with "<p", or a four-digit Big5 hex code,
 * which goes into the query string.
 */
import arphic.CnsString;
import arphic.Global;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import org.cmex.swing.CnsJTextField;

import tw.gov.cns11643.util.BrowserControl;

/**
 * Main window: main builds one, centres it and shows it, and the other members all work on the
 * single text field it holds.
 */
public class CnsFrame extends JFrame {

	private static final long serialVersionUID = 1L;
	private static final String TITLE = "字碼速查工具";
	
	private Container contain;
	private JPanel MainPanel;
	private JButton btnShowFont;
	private JButton btnDownloadFont;

	private JScrollPane jscrollpane;
	protected CnsJTextField cnsJTextField = new CnsJTextField();
	protected String codeType = null;
	protected String encodingType = null;
	protected String convertService = null;
	protected String convertTarget = null;
	protected String voiceServer = null;
	
	// the task runner
    boolean runTask = false;	
	/**
	 * Result of the latest finished conversion, written by the worker under the owner's monitor
	 * and returned by getConvertedText only when taskDone matches taskAsked.
	 */
	String taskResults = null;
	/**
	 * Thread waiting in getConvertedText, or null when no caller waits, in which case the worker
	 * skips the task.
	 */
	Thread taskOwner = null;
	// numbers of the last task asked for and the last one done
	int taskAsked = 0;
	/**
	 * taskAsked goes up by one on each call to getConvertedText and taskDone copies it when the
	 * worker finishes, so equal values mean the latest task has a result.
	 */
	int taskDone = 0;
	/**
	 * Worker thread that runs the text conversion off the caller's thread. It waits on its own
	 * monitor until getConvertedText asks for a task. It then stores the result and the task's
	 * number in taskResults and taskDone, and notifies the waiting taskOwner.
	 */
	Thread taskRunner = new Thread(){
		public void run(){
			// Number of the last task this worker took; it starts at 0, equal to taskAsked, so the
			// first pass waits.
			int taskTaken = 0;
			while(runTask){
				try{
					// wait for a task
					synchronized (this) {					
						// Here "this" is the thread object itself, the same monitor that
						// getConvertedText notifies through taskRunner. A task asked for while
						// the worker was busy is taken without waiting.
						while(taskTaken == taskAsked){
							this.wait();
						}
						taskTaken = taskAsked;
					}
					// handle a task
					Thread owner = taskOwner;
					// The caller may already have timed out and cleared taskOwner; then no
					// conversion runs for this task.
					if(owner != null){
						String results = null;
						try{
							// If the conversion throws, results stays null and the finally block
							// still reports the task done, so the caller wakes and gets null.
							results = cnsJTextField.getText(convertService, convertTarget);
						}finally{
							// task is done
							synchronized(owner){
								// Both fields are written while holding the owner's monitor, the
								// one getConvertedText waits on, so the caller sees them together
								// once it wakes.
								taskResults = results;
								taskDone = taskTaken;
								owner.notify();								
							}
						}
					}
				}catch(Exception e){
					// Exceptions are printed and the loop goes on, so one failed task doesn't stop
					// the worker while runTask is true.
					e.printStackTrace(System.err);
				}
			}// end of while						
		}// end of run()
	};
	
	/**
	 * Title image path and scaled size, the classpath icon resource, and the base URLs of the CNS
	 * and Big5 lookup and download pages, all read from the bundle.
	 */
	protected String TitleImage;
	protected int TitleImageWidth;
	protected int TitleImageHeight;
	protected String IconImage;
	protected String ShowFontURL;
	protected String ShowBig5FontURL;
	protected String DownloadFontURL;
	protected String DownloadBig5FontURL;

	// The init settings: a key that is absent reads as null, so its default applies.
	private static class Settings {
		private final ResourceBundle bundle;

		Settings(ResourceBundle bundle){
			this.bundle = bundle;
		}

		/**
		 * ResourceBundle.getString throws MissingResourceException for an absent key, so the key
		 * is checked first and null is returned instead.
		 */
		String getString(String key){
			return bundle.containsKey(key) ? bundle.getString(key) : null;
		}
	}

	//Main method
	public static void main(String[] args) {
		// Set before anything in the program opens an HTTPS connection, since JSSE reads its
		// default trust store from this property when first initialised.
		System.setProperty("javax.net.ssl.trustStore","C:/CNSFontTools/jssecacerts");
		//設定成目前作業環境的Look & Feel
		try {
			// A failure to load the system look and feel is only printed, and Swing's default look
			// stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(Exception e) {
			e.printStackTrace(System.err);
		}
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		CnsFrame cnsFrame = new CnsFrame();
		//調整主視窗的大小位置
		Dimension frameSize = cnsFrame.getSize();
		// Clamping to the screen keeps the centring offsets from going negative; a 600×400 frame
		// on a 1920×1080 screen is placed at (660, 340).
		frameSize.height = Math.min(frameSize.height, screenSize.height);
		frameSize.width = Math.min(frameSize.width, screenSize.width);
		cnsFrame.setLocation((screenSize.width - frameSize.width)/2, (screenSize.height - frameSize.height)/2);

		//不可變更視窗大小
		cnsFrame.setResizable(false);
		

		
		cnsFrame.setVisible(true);
	}

	public CnsFrame() {

		contain = this.getContentPane();
		
		//讀入設定內容
		Settings resource = null;
		try {
			resource = new Settings(ResourceBundle.getBundle("init"));
		} catch (Exception e) {
			e.printStackTrace();
			// If the init bundle can't be loaded, construction stops here: no settings, no worker
			// thread and no panel. Closing the empty window still ends the program.
			this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			return;
		}

		//讀取初始化參數
		codeType = resource.getString("CodeType") != null ? resource.getString("CodeType") : "CNS";
		// Absent keys fall back to CNS and TAG; this pair is reused by setText, getText and the
		// initial text.
		encodingType = resource.getString("EncodingType") != null ? resource.getString("EncodingType") : "TAG";
		String initText = resource.getString("InitText");
		if(initText != null && initText.length() != 0){
			cnsJTextField.setCnsText(new CnsString(initText, codeType, encodingType));
		}
		// MaxLength defaults to -1 when absent; a non-numeric value makes parseInt throw and the
		// constructor fail.
		int maxLength = resource.getString("MaxLength") != null ? Integer.parseInt(resource.getString("MaxLength")) : -1;
		cnsJTextField.setMaxLength(maxLength);
		String mode = resource.getString("Mode") != null ? resource.getString("Mode") : "CNS";
		// Mode is compared ignoring case; HELF turns on multi-byte filtering, FULL single-byte
		// filtering, and any other value, including the default CNS, neither.
		if("HELF".equalsIgnoreCase(mode)){
			cnsJTextField.setFilterMultiBytes(true); 
		}else if("FULL".equalsIgnoreCase(mode)){
			cnsJTextField.setFilterSingleByte(true);
		}
		String defaultIME = resource.getString("DefaultIME");
		if(defaultIME != null && defaultIME.length() != 0){
			cnsJTextField.setDefaultIme(defaultIME);
		}
		
		//設定字型
		String fontType = (resource.getString("FontType") != null && "2".equals(resource.getString("FontType").trim())) ? "標楷體" : "細明體";
		// FontType "2" after trimming selects 標楷體, any other or no value 細明體; FontSize defaults to
		// 24.
		int fontSize = resource.getString("FontSize") != null ? Integer.parseInt(resource.getString("FontSize")) : 24;
		cnsJTextField.setFont(new Font(fontType, Font.PLAIN, fontSize));
		
		//設定字型顏色
		Color fontColor = resource.getString("FontColor") != null ? new Color(Integer.parseInt(resource.getString("FontColor").trim().substring(1),16)) : Color.BLACK;
		// Colour settings drop their first character and parse the rest as hex, so "#FF0000" gives
		// 0xFF0000, pure red; BGColor and BorderColor follow the same rule.
		cnsJTextField.setForeground(fontColor);
		
		//設定背景顏色
		Color bgColor = resource.getString("BGColor") != null ? new Color(Integer.parseInt(resource.getString("BGColor").trim().substring(1),16)) : Color.WHITE;
		cnsJTextField.setBackground(bgColor);
		
		//設定框框
		String borderStyle = resource.getString("BorderStyle");
		// BorderStyle line, lowered or raised, in any case, replaces the border; other values keep
		// the field's own border.
		if("line".equalsIgnoreCase(borderStyle)){
			Color borderColor = resource.getString("BorderColor") != null ? new Color(Integer.parseInt(resource.getString("BorderColor").trim().substring(1),16)) : Color.BLACK;
			cnsJTextField.setBorder(BorderFactory.createLineBorder(borderColor));
		}else if("lowered".equalsIgnoreCase(borderStyle)){
			cnsJTextField.setBorder(BorderFactory.createLoweredBevelBorder());
		}else if("raised".equalsIgnoreCase(borderStyle)){
			cnsJTextField.setBorder(BorderFactory.createRaisedBevelBorder());
		}

		// 是否啟用
		boolean enabled = resource.getString("Enabled") != null ? "true".equalsIgnoreCase(resource.getString("Enabled")) : true;
		// Any Enabled value other than "true", ignoring case, disables the field.
		cnsJTextField.setEnabled(enabled);
		

		// An empty or absent FontImageServer or IMEService falls back to a fixed address, so this
		// constructor always adds one of each to Global.
		String fontImageServer = resource.getString("FontImageServer");
		if(fontImageServer != null && fontImageServer.length() != 0){
			Global.addFontImageServer(fontImageServer);
		}else{
			Global.addFontImageServer("https://www.cns11643.gov.tw/CNS_Swing/fontimageservlet");
		}
		String imeService = resource.getString("IMEService");
		if(imeService != null && imeService.length() != 0){
			Global.addRadixServer(imeService);
		}else{
			Global.addRadixServer("https://www.cns11643.gov.tw/CNS_Swing/radixservlet");
		}		

		//轉換的設定
		convertService = resource.getString("ConvertService");
		// Used only by the worker thread when getConvertedText asks for a conversion; null when
		// the keys are absent.
		convertTarget = resource.getString("ConvertTarget");
		
		//語音朗讀
		voiceServer = resource.getString("VoiceServer");
		

		TitleImage = resource.getString("TitleImage");
		// These sizes, like FrameWidth and FrameHeight below, have no default: an absent or
		// non-numeric value makes parseInt throw out of the constructor.
		TitleImageWidth = Integer.parseInt(resource.getString("TitleImageWidth"));
		TitleImageHeight = Integer.parseInt(resource.getString("TitleImageHeight"));
		IconImage = resource.getString("IconImage");
		ShowFontURL = resource.getString("ShowFontURL");
		ShowBig5FontURL = resource.getString("ShowBig5FontURL");
		DownloadFontURL = resource.getString("DownloadFontURL");
		DownloadBig5FontURL = resource.getString("DownloadBig5FontURL");
		//啟動轉換工作的執行緒
		this.runTask = true;
		// runTask is set first so the worker's loop runs; without this start getConvertedText
		// would always time out.
		this.taskRunner.start();

		this.setTitle(TITLE);
		// The size must be set here because main reads getSize to centre the frame.
		this.setSize(new Dimension(Integer.parseInt(resource.getString("FrameWidth").trim()),Integer.parseInt(resource.getString("FrameHeight").trim())));
		//當按下視窗右上角的「關閉」按鈕時，程式結束
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// paint reads the image fields set above, so it has to run after them.
		paint();
	}
	
	//描繪主視窗
	private void paint() {

		MainPanel = new JPanel();
		
		// Rows of equal height in one column, filled in order by the title image, an empty spacer
		// label and the input row.
		MainPanel.setLayout(new GridLayout(4,1));

		// The title image is loaded by file path, unlike the icon below, which is looked up as a
		// classpath resource.
		ImageIcon imageicon = new ImageIcon(TitleImage);
		imageicon.setImage(imageicon.getImage().getScaledInstance(TitleImageWidth, TitleImageHeight, Image.SCALE_DEFAULT));
		MainPanel.add(new JLabel(imageicon));
		MainPanel.add(new JLabel());

		JPanel SecondPanel = new JPanel();
		SecondPanel.setLayout(new GridLayout(1,3));

		JPanel SubPanel = new JPanel();
		
		//輸入字碼的標籤與欄位
		JLabel WordQuery = new JLabel("   請輸入字碼 : ");
		SecondPanel.add(WordQuery);
		WordQuery.setFont(new Font(null, Font.PLAIN, 16));
		this.cnsJTextField.setToolTipText("請按滑鼠右鍵，選擇您所要使用的輸入法，包括：倉頡、注音以及CNS三種輸入法。");
		
		SecondPanel.add(cnsJTextField);
		

		//查詢按鈕
		SubPanel.add(btnShowFont = new JButton("查詢"));
		btnShowFont.setToolTipText("按下此按鈕後，將會連線至全字庫的網頁，查詢您所輸入字碼的詳細資料。");
		btnShowFont.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				goShowFont();
			}
		});

		//下載按鈕
		SubPanel.add(btnDownloadFont = new JButton("下載"));
		btnDownloadFont.setToolTipText("注意：需先安裝『全字庫管理工具97版』的『全字庫造字轉入工具』。" +
				"按下此按鈕後，會出現「檔案下載」視窗，請點選「開啟舊檔」，以下載安裝您所輸入的字碼。");
		btnDownloadFont.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				goDownloadFont();
			}
		});

		SecondPanel.add(SubPanel);

		MainPanel.add(SecondPanel);
		
		jscrollpane = new JScrollPane(MainPanel,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		contain.add(jscrollpane);
		
		SecondPanel = null;
		SubPanel = null;
		
		URL url = this.getClass().getClassLoader().getResource(IconImage);
		Image image = Toolkit.getDefaultToolkit().getImage(url);		
		setIconImage(image);
		

    }

	
	/**
	 * Text is parsed into a CnsString with the configured CodeType and EncodingType; getText
	 * converts back with the same pair.
	 */
	public void setText(String text){
		cnsJTextField.setCnsText(new CnsString(text,codeType,encodingType));
	}

	public String getText(){
		return cnsJTextField.getCnsText().toString(codeType, encodingType);		
	}
	
	/**
	 * synchronized, so one caller at a time runs a task against the shared taskOwner, taskAsked,
	 * taskDone and taskResults.
	 */
	public synchronized String getConvertedText(){
		// run the task
		this.taskResults = null;
		// The caller's own Thread object is the monitor it waits on and the one the worker
		// notifies.
		this.taskOwner = Thread.currentThread();
		try{
			synchronized(taskOwner){
				// run task
				synchronized(taskRunner){
					// Raised while holding the worker's monitor so the worker can't miss the
					// change between its check and its wait.
					taskAsked++;
					taskRunner.notify();
				}
				// wait for 30 seconds at most, for this task's own result
				long end = System.currentTimeMillis() + 30000;
				// Loops because wait can return early; left is recomputed from the deadline, and a
				// late result of an earlier timed-out task carries a lower number and doesn't end
				// the wait.
				for(long left = 30000; taskDone != taskAsked && left > 0; left = end - System.currentTimeMillis()){
					taskOwner.wait(left);
				}
			}			
		}catch(Exception e){
			e.printStackTrace(System.err);
		}finally{
			// Cleared even after a timeout or exception; a worker that reads it afterwards skips
			// the task.
			taskOwner = null;
		}
		// Null on timeout and also when the conversion itself failed.
		return taskDone == taskAsked ? taskResults : null;
	}
	//顯示按鈕
	public void goShowFont() {
		
		String convertedText = getConvertedText();
		if(convertedText == null){
			JOptionPane.showMessageDialog(null, "字碼轉換失敗，請稍後再試！", "Error!", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Trimmed before the length test, so surrounding whitespace doesn't count.
		convertedText = convertedText.trim();
		
		// Fewer than three characters is taken as one plain character looked up by its Big5 code.
		if(convertedText.length() < 3){
			try{
				byte[] b = convertedText.getBytes("Big5");
				// Each byte's hex string keeps its last two digits, uppercased: byte 0xA4 is -92,
				// whose hex is "ffffffa4", giving "A4"; any exception is shown in the dialog
				// below.
				String word_big5_code = Integer.toHexString(b[0]).substring(Integer.toHexString(b[0]).length()-2).toUpperCase()+Integer.toHexString(b[1]).substring(Integer.toHexString(b[1]).length()-2).toUpperCase();

				// The code treats Big5 A140 as no input and asks the user to enter a code.
				if(word_big5_code.equals("A140")){
					JOptionPane.showMessageDialog(null, "請輸入您所要查詢的字碼！", "Error!", JOptionPane.ERROR_MESSAGE);
				}else{
					BrowserControl.displayURL(String.format("%s?ID=6&cPage=1&SN=%s",ShowBig5FontURL,word_big5_code));
				}
			}catch(Exception e){
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "您所查詢的字碼轉成Big5內碼時，發生錯誤:\n"+e.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
			}
			return;
		}
		//判斷是否以<p開頭
		if(convertedText.substring(0,2).toLowerCase().trim().equals("<p")){
			//從標記中取出page與code
			String page = convertedText.substring(6,7);//抓取page
			// The page is the character at index 6 and the code the four at indices 22 to 25, so a
			// shorter tag makes substring throw.
			String code = convertedText.substring(22,26);//抓取code
			//轉成16進位
			int id = Integer.valueOf(page+code, 16);
			// page and code are joined and read as one hex number: page "1" with code "4E00" gives
			// 0x14E00, 85504, sent as ID.
			BrowserControl.displayURL(String.format("%s?ID=%s",ShowFontURL,id));
		}else{			
			//以Big5內碼查詢
			try{
				byte[] b = convertedText.getBytes("Big5");
				String flag1 = "";
				String flag2 = "";
				
				// A byte from 0x00 to 0x0F has a one-digit hex string, so "0" is prepended before
				// the last two digits are kept: 0x05 gives "05"; negative bytes already have eight
				// digits.
				if(b[0] <= 0x0F && b[0] >= 0x00){
					flag1 = "0";
				}
				if(b[1] <= 0x0F && b[1] >= 0x00){
					flag2 = "0";
				}				
				String word_big5_code = (flag1+Integer.toHexString(b[0]).toUpperCase()).substring((flag1+Integer.toHexString(b[0]).toUpperCase()).length()-2)
								+ (flag2+Integer.toHexString(b[1]).toUpperCase()).substring((flag2+Integer.toHexString(b[1]).toUpperCase()).length()-2);

				BrowserControl.displayURL(String.format("%s?ID=6&cPage=1&SN=%s",ShowBig5FontURL,word_big5_code));
			}catch(Exception e){
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "您所查詢的字碼轉成Big5內碼時，發生錯誤:\n"+e.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
			}
		}
	
	}

	//下載按鈕
	public void goDownloadFont(){

		// Not trimmed here, so whitespace counts toward the length test below.
		String convertedText = getConvertedText();
		if(convertedText == null){
			JOptionPane.showMessageDialog(null, "字碼轉換失敗，請稍後再試！", "Error!", JOptionPane.ERROR_MESSAGE);
			return;
		}

		if(convertedText.length() < 3){
			try{
				byte[] b = convertedText.getBytes("Big5");
				String flag1 = "";
				String flag2 = "";
				
				if(b[0] <= 0x0F && b[0] >= 0x00){
					flag1 = "0";
				}
				if(b[1] <= 0x0F && b[1] >= 0x00){
					flag2 = "0";
				}				
				String word_big5_code = (flag1+Integer.toHexString(b[0]).toUpperCase()).substring((flag1+Integer.toHexString(b[0]).toUpperCase()).length()-2)
								+ (flag2+Integer.toHexString(b[1]).toUpperCase()).substring((flag2+Integer.toHexString(b[1]).toUpperCase()).length()-2);
				
				if(word_big5_code.equals("A140")){
					JOptionPane.showMessageDialog(null, "請輸入您所要下載的字碼！", "Error!", JOptionPane.ERROR_MESSAGE);
					return;
				}else{
					// Big5 downloads need confirmation; only YES opens the link, while No or
					// closing the dialog does nothing.
					int sure = JOptionPane.showConfirmDialog(null, "您所要下載的字碼["+convertedText+"]為Big5字集，若下載轉入至您的電腦系統後，將造成一字多碼(即中文字["+convertedText+"]會有兩個以上不同的內碼)，您確定要繼續下載?","Question?",JOptionPane.YES_NO_OPTION);
					if(sure == JOptionPane.YES_OPTION){
						BrowserControl.displayURL(DownloadBig5FontURL+"?word_big5_code="+word_big5_code+"&func=download&downloadURL="+DownloadFontURL);
					}
				}			
				
			}catch(Exception e){
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "您所查詢的字碼轉成Big5內碼時，發生錯誤:\n"+e.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
			}
			return;
		}

		// Same tag positions as in goShowFont, but page and code are passed as separate query
		// parameters rather than combined into one number.
		if(convertedText.substring(0,2).toLowerCase().trim().equals("<p")){
			String page = convertedText.substring(6,7);
			String code = convertedText.substring(22,26);
			BrowserControl.displayURL(DownloadFontURL+"?page="+page+"&code="+code);
		}else{
			try{
				byte[] b = convertedText.getBytes("Big5");
				String flag1 = "";
				String flag2 = "";
				
				if(b[0] <= 0x0F && b[0] >= 0x00){
					flag1 = "0";
				}
				
				if(b[1] <= 0x0F && b[1] >= 0x00){
					flag2 = "0";
				}				
				// The hex is cut to two digits before uppercasing, which yields the same code as
				// the other branches.
				String word_big5_code = (flag1+Integer.toHexString(b[0])).substring((flag1+Integer.toHexString(b[0])).length()-2).toUpperCase()
								+ (flag2+Integer.toHexString(b[1])).substring((flag2+Integer.toHexString(b[1])).length()-2).toUpperCase();

				BrowserControl.displayURL(DownloadBig5FontURL+"?word_big5_code="+word_big5_code+"&func=download&downloadURL="+DownloadFontURL);
			}catch(Exception e){
				e.printStackTrace();
				JOptionPane.showMessageDialog(null, "您所查詢的字碼轉成Big5內碼時，發生錯誤:\n"+e.getMessage(), "Error!", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
