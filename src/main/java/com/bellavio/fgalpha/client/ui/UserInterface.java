/*
 * Builds and drives the game's Swing window, swapping one full-size screen at a time in the
 * frame's content pane: a loading screen, main menu, connecting screen, in-game drawing panel,
 * disconnect screen, dedicated-server console and an error screen. One shared action listener
 * routes button, field, spinner and checkbox events to the game client, the local server or the
 * main program. Other threads call the public methods (ingame, connection step, disconnect,
 * dedicated info, chat, update notice), and each of these queues its Swing work with invokeLater.
 * The inner input manager turns keys and mouse events into client actions or local UI toggles,
 * holding the shared game-state lock while it touches that state. The first reported exception
 * sets a static stop flag, after which menu actions and game painting stop and the window shows
 * only the stack trace.
 */
package com.bellavio.fgalpha.client.ui;

import com.bellavio.fgalpha.FightgameAlpha;
import com.bellavio.fgalpha.client.DisconnectReason;
import com.bellavio.fgalpha.client.FGAClient;
import com.bellavio.fgalpha.client.Gamestate;
import com.bellavio.fgalpha.server.DedicatedInfo;
import com.bellavio.fgalpha.server.FGAServer;
import com.syvolin.helpers.Misc;
import com.syvolin.helpers.ui.GameSpinner;
import com.syvolin.helpers.ui.GameText;
import com.syvolin.helpers.ui.Picture;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Fightgame alpha's user interface.
 */
public class UserInterface {
	
	/**
	 * Size of the window's content area; every screen, and the fullscreen display mode search,
	 * uses these bounds.
	 */
	public static final int APP_WIDTH = 800;
	public static final int APP_HEIGHT = 600;
	
	private GameSpinner spinnerWeapon;
	private GameSpinner spinnerTeam;
	private GameSpinner spinnerExtra;
	private GameSpinner spinnerMap;
	private GameSpinner spinnerGamemode;
	private JDialog updateDlg;
	private JPanel ladescreen;
	private JPanel dediscreen;
	private JPanel connectscreen;
	private JPanel dcscreen;
	private JPanel hosting;
	private Picture mmscreen;
	private Picture picWeapon;
	private Picture picTeam;
	private Picture picExtra;
	
	private InputMgr inputMgr;
	private Drawscreen ds;
	private JButton buttonHost;
	private JButton buttonConnect;
	private JButton buttonJoinOfficial;
	private JButton buttonAbort;
	private JButton buttonBack;
	private JButton buttonCloseDedicated;
	private JButton buttonMinimizeDedicated;
	private JButton buttonQuit;
	private JButton buttonRespawn;
	private JTextField textName;
	private JTextField textIP;
	private JTextField textPort;
	private JTextField textHostPort;
	private JTextField textPlayers;
	private JTextField textBots;
	private JTextField textDedi;
	private JTextField textDediIP;
	private JLabel labelDcReason;
	private JLabel labelDcFrom;
	private JLabel labelConnectTo;
	private JLabel labelConnectState;
	private JCheckBox boxDedicated;
	private JCheckBox boxNetwork;
	private JCheckBox boxFF;
	private JEditorPane dediPlayers;
	private JEditorPane dediChat;
	private JTextArea textBug;
	private JScrollPane scrollerBug;
	/**
	 * True from onIngame until onQuit; while set, the Connect button returns to the running game
	 * instead of opening a new connection.
	 */
	private boolean connected;
	
	private JFrame window;
	private Container content;
	private GraphicsDevice graphicsDevice;
	private DisplayMode fullscreenDisplayMode;
	/**
	 * True while the frame is the device's fullscreen window, so setFullscreen can tell whether a
	 * switch is needed.
	 */
	private boolean fullscreened;
	
	/**
	 * Game state given to init; its presence marks the UI as initialised, and its lock guards
	 * every read or write of shared game fields made here.
	 */
	private Gamestate gs;
	
	private SystemTray tray;
	private TrayIcon trayIcon;
	
	/** The runnable we repaint the ingame screen with */
	private final Runnable repainter;
	
	/**
	 * Single instance, created lazily by get and used directly by the static onError.
	 */
	private static UserInterface inst;
	
	/**
	 * Returns the UI instance.
	 */
	public static UserInterface get() {
		// Creates the instance on the first call only; later calls return that same object.
		if(inst == null)
			inst = new UserInterface();
		return inst;
	}

	/**
	 * Loads the media and builds the UI on the Swing thread (only on the first call).
	 */
	public void init(Gamestate gamestate) {
		// A second init call is ignored because gs is already set. Order matters: the important
		// media must load before startUI, since createUI reads the icon and font from them, and
		// onLoaded is queued after the full load so the crosshair and backgrounds exist;
		// invokeLater runs the two tasks in queue order, so startUI always precedes onLoaded.
		if(gs == null) {
			gs = gamestate;
			//Loading stuff:
			MediaLib.loadImportant();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					Misc.setLF();
					startUI();
				}
			});
			MediaLib.load();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					onLoaded();
				}
			});
		}
	}
	
	private UserInterface() {
		// The runnable reads ds when it runs, not when it is created, so it can be built here
		// before createUI assigns the panel.
		repainter = new Runnable() {
			public void run() {
				ds.repaint();
			}
		};
	}
	
	//Fehlerbehandlung:
	public static boolean stopped = false;
	/**
	 * Guards the check-and-set of the static stopped flag so only the first error builds the error
	 * screen.
	 */
	private Object lockStop = new Object();
	
	/**
	 * Can be called from any thread; the handling is deferred onto the Swing thread through
	 * onErrorPrivate.
	 */
	public static void onError(Exception ex) {
		inst.onErrorPrivate(ex);
	}
	
	private void onErrorPrivate(final Exception ex) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				onErrorSwing(ex);
			}
		});
	}
	public void onErrorSwing(final Exception ex) {
		// Once stopped is set, all later errors return here, so the screen keeps the first stack
		// trace.
		synchronized (lockStop) {
			if(stopped) return;
			stopped = true;
		}
		final FightgameAlpha fga = FightgameAlpha.get();
		fga.addToErrorLog("Game error", ex);
		// The local server is stopped before the trace is shown, so a failure on either side ends
		// the hosted game as well.
		FGAServer.get().stop();
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		ex.printStackTrace(pw);
		pw.flush();
		String s = sw.toString();
		pw.close();
		textBug.setText("An unexpected error occured!\nPlease report this to the creator of the program!\n\n"+s);
		// Every screen is removed and only the scrolling trace remains; no screen switch restores
		// the menu after this.
		Container content = window.getContentPane();
		content.removeAll();
		content.add(scrollerBug);
		window.validate();
		window.repaint();
	}
	
	/**
	 * Looks for an 800x600, 32-bit display mode on the default screen; if none exists or the
	 * lookup throws, both fields stay null and canGoFullscreen reports false.
	 */
	private void startUI() {
		fullscreened = false;
		fullscreenDisplayMode = null;
		try
        {
            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            graphicsDevice = environment.getDefaultScreenDevice();
            DisplayMode dms[] = graphicsDevice.getDisplayModes();
            for(int i = 0; i < dms.length; i++)
                if(dms[i].getWidth() == APP_WIDTH && dms[i].getHeight() == APP_HEIGHT && dms[i].getBitDepth() == 32)
                {
                    fullscreenDisplayMode = dms[i];
                    break;
                }

        }
        catch(Exception ex)
        {
        	ex.printStackTrace();
            graphicsDevice = null;
            fullscreenDisplayMode = null;
        }
		createUI();
	}
	
	public boolean canGoFullscreen()
    {
        if(graphicsDevice == null || fullscreenDisplayMode == null)
            return false;
        return true;
    }
	
	/**
	 * Does nothing when no fullscreen mode was found or when the window is already in the
	 * requested state. The frame is disposed first because Swing only lets setUndecorated change a
	 * frame that is not displayable.
	 */
	private void setFullscreen(boolean doit) {
		if(canGoFullscreen()) {
			if(doit) {
				if(!fullscreened) {
	                window.dispose();
	                window.setUndecorated(true);
	                graphicsDevice.setFullScreenWindow(window);
	                graphicsDevice.setDisplayMode(fullscreenDisplayMode);
	                window.repaint();
	                fullscreened = true;
				}
			} else {
				if(fullscreened) {
					window.dispose();
					window.setUndecorated(false);
		            graphicsDevice.setFullScreenWindow(null);
		            window.setVisible(true);
		            window.repaint();
		            fullscreened = false;
				}
			}
        }
    }
	
	private void createUI() {
		textBug = new JTextArea();
		textBug.setEditable(false);
		scrollerBug = new JScrollPane(textBug);
		// Sending a stop for every action and clearing the key table on both focus gain and loss
		// keeps a key from staying held when focus moves, for example into the chat field or
		// another window.
		FocusListener fl = new FocusListener() {
			public void focusGained(FocusEvent arg0) {
				inputMgr.stopKeys();
				inputMgr.resetKeys();
			}
			public void focusLost(FocusEvent arg0) {
				inputMgr.stopKeys();
				inputMgr.resetKeys();
			}
		};
		// The input manager must exist before the draw panel, because the Drawscreen constructor
		// registers inputMgr as its key and mouse listener.
		inputMgr = new InputMgr();
		ds = new Drawscreen();
		ds.addFocusListener(fl);
		window = new JFrame("Fightgame Alpha v0.3.0");
		window.addFocusListener(fl);
		window.setIconImage(MediaLib.icon);
		window.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    window.setResizable(false);
	    content = window.getContentPane();
	    content.setPreferredSize(new Dimension(APP_WIDTH,APP_HEIGHT));
	    // Packing before centring gives the frame its final size so setLocationRelativeTo can
	    // centre it.
	    window.pack();
	    window.setLocationRelativeTo(null);
	    
	    //Ladebildschirm:
	    ladescreen = new JPanel();
	    content.add(ladescreen);
	    ladescreen.setLayout(null);
	    ladescreen.setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
	    ladescreen.setBackground(Color.WHITE);
	    JLabel laden = new JLabel("Lade...");
	    laden.setFont(MediaLib.font1);
	    laden.setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
	    laden.setHorizontalAlignment(JLabel.CENTER);
	    laden.setVerticalAlignment(JLabel.CENTER);
	    ladescreen.add(laden);
	    
	    //Zwangsaktualisierung:
	    Timer t = new Timer(100,new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				window.pack();
				window.setVisible(true);
			}
	    });
	    t.setRepeats(false);
	    t.start();
	}
	
	/**
	 * Switches the main menu into its in-game form: hosting and the official-server button are
	 * hidden and the name and address fields are locked while connected.
	 */
	private void onIngame() {
		MediaLib.playSoundIngame = true;
		buttonConnect.setText("Back to game");
		hosting.setVisible(false);
		buttonJoinOfficial.setVisible(false);
		textName.setEnabled(false);
		textIP.setEnabled(false);
		textPort.setEnabled(false);
		connected = true;
	}
	
	/**
	 * Restores the main menu's pre-connection form and clears held keys; called when the client is
	 * disconnected.
	 */
	private void onQuit() {
		hosting.setVisible(true);
		buttonConnect.setText("Connect");
		buttonJoinOfficial.setVisible(true);
		textName.setEnabled(true);
		textIP.setEnabled(true);
		textPort.setEnabled(true);
		connected = false;
		inputMgr.resetKeys();
	}
	
	/**
	 * Leaves the game panel for the main menu while the connection stays up; held keys are cleared
	 * so none keep firing in the background.
	 */
	private void fromGameToMM() {
		MediaLib.playSoundIngame = false;
		inputMgr.resetKeys();
		content.remove(ds);
		content.add(mmscreen);
		build();
	}
	
	/**
	 * Returns from the main menu to the game, first pushing the menu's current name, loadout, team
	 * and address to the client and resending the loadout, so menu changes take effect. Focus goes
	 * to the panel so its key listener receives input.
	 */
	private void fromMMToGame() {
		MediaLib.playSoundIngame = true;
		content.remove(mmscreen);
		content.add(ds);
		setClientData();
		FGAClient.get().resendLoadout();
		build();
		ds.requestFocusInWindow();
	}
	
	private void setClientData() {
		// The port text is passed to Misc.getAsInt with 2738 as the fallback argument.
		FGAClient.get().setData(textName.getText(), spinnerWeapon.getChoice(), spinnerExtra.getChoice(), spinnerTeam.getChoice(), textIP.getText(), Misc.getAsInt(textPort.getText(), 2738));
	}
	
	private void onLoaded() {
		ds.postload();
		// The hotspot is the centre of the platform's best cursor size; a best size of 32x32 gives
		// the point (16,16).
		Dimension dim = ds.getToolkit().getBestCursorSize(40,40);
		int x = (int) ((dim.width)/2f);
		int y = (int) ((dim.height)/2f);
		ds.setCursor(ds.getToolkit().createCustomCursor(MediaLib.crosshair, new Point(x,y), "sniperscope"));
		
		// One listener handles every menu control. updateMM runs first on every event, so spinner
		// and checkbox changes refresh the pictures and enabled states even though they have no
		// branch of their own.
		ActionListener al = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// After an error, menu actions are ignored entirely.
				if(stopped) return;
				try {
					updateMM();
					Object source = e.getSource();
					if(source == buttonConnect) {
						// While connected, Connect works as Back to game; otherwise it stores the
						// client data and starts a connection before showing the connecting
						// screen.
						if(connected) {
							fromMMToGame();
						} else {
							String ip = textIP.getText();
							int port = Misc.getAsInt(textPort.getText().trim(), 2738);
							setClientData();
							FGAClient.get().connect(ip, port);
							setConnecting(ip+":"+port);
						}
					} else
					if(source == buttonJoinOfficial) {
						setClientData();
						FGAClient.get().connect(MediaLib.officialIP,MediaLib.officialPort);
						setConnecting(MediaLib.officialIP+":"+MediaLib.officialPort);
					} else
					if(source == buttonHost) {
						buttonCloseDedicated.setEnabled(true);
						int port = Misc.getAsInt(textHostPort.getText().trim(), 2738);
						// A dedicated server shows the console with the external address and
						// chosen port; otherwise the connecting screen is shown, labelled local
						// server because null is passed.
						if(boxDedicated.isSelected()) {
							content.remove(mmscreen);
							textDediIP.setText("IP: " + Misc.getExternalIP() + ":" + port);
							content.add(dediscreen);
							build();
						} else {
							setConnecting(null);
						}
						setClientData();
						// Players and bots go through Integer.parseInt, so non-numeric text throws
						// and is handled by the catch below, which shows the error screen. The map
						// choice indexes the map array directly.
						FightgameAlpha.get().startServerAndConnect(
							boxNetwork.isSelected(),
							port,
							Integer.parseInt(textPlayers.getText()),
							FightgameAlpha.get().getMaps()[spinnerMap.getChoice()],
							spinnerGamemode.getChoice(),
							boxFF.isSelected(),
							Integer.parseInt(textBots.getText()),
							boxDedicated.isSelected()
						);
					} else
					if(source == buttonBack) {
						content.remove(dcscreen);
						content.add(mmscreen);
						build();
					} else
					if(source == buttonRespawn) {
						// Goes back into the game and sends the /kill chat command.
						fromMMToGame();
						FGAClient.get().chat("/kill");
					} else
					if(source == buttonQuit) {
						// The game view is restored before the client quits; the Quit button is
						// hidden right away.
						fromMMToGame();
						buttonQuit.setVisible(false);
						FGAClient.get().quit();
					} else
					if(source == buttonAbort) {
						FGAClient.get().abortConnecting();
						// Disabled after one press until the next setConnecting enables it again.
						buttonAbort.setEnabled(false);
						build();
					} else
					if(source == buttonCloseDedicated) {
						FGAServer.get().stop();
						content.remove(dediscreen);
						content.add(mmscreen);
						build();
					} else
					if(source == buttonMinimizeDedicated) {
						// Only acts when the tray was obtained. The window is disposed once the
						// icon is added, and the tray icon's own listener shows it again; if
						// adding fails the window stays open.
						if(tray != null) {
							try {
								tray.add(trayIcon);
								window.dispose();
							} catch(AWTException ex) {
								System.out.println("TrayIcon could not be added.");
							}
						}
					} else
					if(source == textDedi) {
						// Console input goes to the server's chat handler with null as the sender,
						// then the field is cleared.
						FGAServer.get().processChat(null,textDedi.getText());
						textDedi.setText("");
					} else
					if(source == ds.textChat) {
						// Enter in the in-game chat field sends the trimmed text and hands focus
						// back to the game panel.
						String msg = ds.textChat.getText().trim();
						FGAClient.get().chat(msg);
						ds.closeChat();
					}
				} catch (Exception ex) {
					onErrorSwing(ex);
				}
			}
		};
		ds.textChat.addActionListener(al);
		
		final Font fontNormal = new Font("Verdana",Font.PLAIN,15);
		final Font nBold = new Font("Verdana",Font.BOLD,15);
		
		//Tray:
		try {
			// getSystemTray throws where the platform has no tray; the empty catch then leaves
			// tray null, which disables the Tray button and the minimize branch.
			tray = SystemTray.getSystemTray();
			trayIcon = new TrayIcon(MediaLib.icon2);
			trayIcon.setImageAutoSize(true);
			trayIcon.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					// Clicking the tray icon removes it and shows the window again, reversing the
					// minimize branch.
					tray.remove(trayIcon);
					window.setVisible(true);
				}
			});
		} catch(Exception e) {}
		
		//Dedicated:
		dediscreen = new JPanel();
		dediscreen.setLayout(null);
		dediscreen.setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
		textDediIP = new JTextField();
		textDediIP.setBackground(Color.WHITE);
		textDediIP.setEditable(false);
		textDediIP.setFont(fontNormal);
		textDediIP.setBounds(500,70,280,30);
		textDediIP.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		dediscreen.add(textDediIP);
		
		dediPlayers = new JEditorPane("text/html","");
		dediPlayers.setFont(fontNormal);
		dediPlayers.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		JScrollPane dediPlayersScroller = new JScrollPane(dediPlayers);
		dediPlayersScroller.setBounds(10, 150, 780, 440);
		dediscreen.add(dediPlayersScroller);
		
		buttonCloseDedicated = new JButton("Close server");
		buttonCloseDedicated.setFont(MediaLib.fontInput);
		buttonCloseDedicated.setOpaque(false);
		buttonCloseDedicated.setBounds(595, 15, 185, 40);
		buttonCloseDedicated.addActionListener(al);
		dediscreen.add(buttonCloseDedicated);
		
		buttonMinimizeDedicated = new JButton("Tray");
		buttonMinimizeDedicated.setFont(MediaLib.fontInput);
		buttonMinimizeDedicated.setOpaque(false);
		buttonMinimizeDedicated.setBounds(500, 15, 80, 40);
		buttonMinimizeDedicated.addActionListener(al);
		// Enabled only when the platform supports a tray and the tray was obtained above.
		buttonMinimizeDedicated.setEnabled(SystemTray.isSupported() && tray != null);
		dediscreen.add(buttonMinimizeDedicated);
		
		textDedi = new JTextField();
		textDedi.setBounds(500, 110, 280, 30);
		textDedi.setText("");
		textDedi.setFont(MediaLib.fontInput);
		textDedi.addActionListener(al);
		dediscreen.add(textDedi);
		// Plain-text chat log for the dedicated console, filled only by addChat.
		dediChat = new JEditorPane("text/plain","");
		dediChat.setEditable(false);
		dediChat.setBorder(BorderFactory.createLineBorder(Color.BLACK));
		JScrollPane dediChatScroller = new JScrollPane(dediChat);
		dediChatScroller.setBounds(10, 10, 480, 130);
		dediscreen.add(dediChatScroller);
		
		//Mainmenu:
		FightgameAlpha game = FightgameAlpha.get();
		JLabel labelVersion = new JLabel("Fightgame Alpha v0.3.0 / IoLib v1.3.0 \u00a9 Acme Games");
		labelVersion.setForeground(new Color(0,0,100));
		labelVersion.setHorizontalAlignment(JLabel.CENTER);
		labelVersion.setFont(MediaLib.fontInfo);
		labelVersion.setBounds(0,75,APP_WIDTH,30);
		
		picWeapon = new Picture(20,170,300,100);
		picWeapon.setBorder(BorderFactory.createLoweredBevelBorder());
		// Each spinner starts at the choice stored in the main program, so earlier settings
		// reappear in the menu.
		spinnerWeapon = new GameSpinner(20, 270, 300, 30, game.getWeapons(), "", nBold, game.getWeapon());
		spinnerWeapon.addActionListener(al);
		picExtra = new Picture(20,310,300,100);
		picExtra.setBorder(BorderFactory.createLoweredBevelBorder());
		spinnerExtra = new GameSpinner(20, 410, 300, 30, game.getExtras(), "", nBold, game.getExtra());
		spinnerExtra.addActionListener(al);
		picTeam = new Picture(20,450,300,100);
		picTeam.setBorder(BorderFactory.createLoweredBevelBorder());
		spinnerTeam = new GameSpinner(20, 550, 300, 30, game.getTeams(), "", nBold, game.getTeam());
		spinnerTeam.addActionListener(al);
		
		JLabel labelName = new JLabel("Callsign:");
		labelName.setFont(nBold);
		labelName.setBounds(20,120,100,40);
		textName = new JTextField();
		textName.setBounds(120,120,200,40);
		textName.setText(game.getName());
		textName.setFont(MediaLib.fontInput);
		textName.setHorizontalAlignment(JTextField.CENTER);
		
		JLabel labelIP = new JLabel("IP:");
		labelIP.setFont(nBold);
		labelIP.setBounds(350,120,40,40);
		textIP = new JTextField();
		textIP.setBounds(390,120,270,40);
		textIP.setText(game.getIP());
		textIP.setFont(MediaLib.fontInput);
		textIP.setHorizontalAlignment(JTextField.CENTER);
		
		JLabel labelPort = new JLabel(":");
		labelPort.setFont(nBold);
		labelPort.setHorizontalAlignment(JLabel.CENTER);
		labelPort.setBounds(660,120,20,40);
		textPort = new JTextField();
		textPort.setBounds(680,120,100,40);
		textPort.setText(game.getPort()+"");
		textPort.setFont(MediaLib.fontInput);
		textPort.setHorizontalAlignment(JTextField.CENTER);
		
		buttonConnect = new JButton("Connect");
		buttonConnect.setFont(MediaLib.fontInput);
		buttonConnect.setOpaque(false);
		buttonConnect.setBounds(350, 175, 200, 50);
		buttonConnect.addActionListener(al);
		
		// Shows Searching... until checkOfficialServerButton finds the official-server lookup
		// done.
		buttonJoinOfficial = new JButton("Searching...");
		buttonJoinOfficial.setFont(MediaLib.fontInput);
		buttonJoinOfficial.setOpaque(false);
		buttonJoinOfficial.setBounds(560, 175, 220, 50);
		buttonJoinOfficial.addActionListener(al);
		// Called here because onOfficialServerLoaded may have run before this button existed, when
		// the null guard skipped it.
		checkOfficialServerButton();
		
		buttonQuit = new JButton("Quit game");
		buttonQuit.setFont(MediaLib.fontInput);
		buttonQuit.setOpaque(false);
		// Quit and Respawn stay hidden until setIngame shows them, and setDisconnected hides them
		// again.
		buttonQuit.setVisible(false);
		buttonQuit.setBounds(480, 530, 300, 50);
		buttonQuit.addActionListener(al);
		
		buttonRespawn = new JButton("Respawn");
		buttonRespawn.setFont(MediaLib.fontInput);
		buttonRespawn.setOpaque(false);
		buttonRespawn.setVisible(false);
		// Occupies the same bounds as the official-server button, which onIngame hides while
		// connected.
		buttonRespawn.setBounds(560, 175, 220, 50);
		buttonRespawn.addActionListener(al);
		
		hosting = new JPanel();
		hosting.setBackground(new Color(245,245,255));
		hosting.setBounds(350, 250, 430, 330);
		hosting.setLayout(null);
		JLabel labelHosting = new JLabel("Hosting a local server");
		labelHosting.setFont(MediaLib.font1);
		labelHosting.setBounds(0,0,430,50);
		labelHosting.setHorizontalAlignment(JLabel.CENTER);
		boxNetwork = new JCheckBox("Network");
		boxNetwork.addActionListener(al);
		boxNetwork.setFont(nBold);
		boxNetwork.setOpaque(false);
		boxNetwork.setSelected(game.getNetwork());
		boxNetwork.setBounds(10,60,120,40);
		boxDedicated = new JCheckBox("Dedicated");
		boxDedicated.addActionListener(al);
		boxDedicated.setFont(nBold);
		boxDedicated.setOpaque(false);
		boxDedicated.setSelected(game.getDedicated());
		boxDedicated.setBounds(130,60,120,40);
		JLabel labelHostPort = new JLabel("Port:");
		labelHostPort.setFont(nBold);
		labelHostPort.setBounds(270,60,50,40);
		textHostPort = new JTextField();
		textHostPort.setBounds(320,60,100,40);
		textHostPort.setText(game.getHostPort()+"");
		textHostPort.setFont(MediaLib.fontInput);
		textHostPort.setHorizontalAlignment(JTextField.CENTER);
		JLabel labelPlayers = new JLabel("Players:");
		labelPlayers.setFont(nBold);
		labelPlayers.setBounds(15,110,80,40);
		textPlayers = new JTextField();
		textPlayers.setBounds(95,110,70,40);
		textPlayers.setText(game.getPlayers()+"");
		textPlayers.setFont(MediaLib.fontInput);
		textPlayers.setHorizontalAlignment(JTextField.CENTER);
		JLabel labelBots = new JLabel("Bots:");
		labelBots.setFont(nBold);
		labelBots.setBounds(230,110,80,40);
		textBots = new JTextField();
		textBots.setBounds(310,110,70,40);
		textBots.setText(game.getBots()+"");
		textBots.setFont(MediaLib.fontInput);
		textBots.setHorizontalAlignment(JTextField.CENTER);
		JLabel labelMap = new JLabel("Map:");
		labelMap.setFont(nBold);
		labelMap.setBounds(15,160,80,40);
		spinnerMap = new GameSpinner(95,165,300,30,game.getMaps(),"",nBold,game.getMapAsChoice());
		spinnerMap.addActionListener(al);
		JLabel labelGamemode = new JLabel("Gamemode:");
		labelGamemode.setFont(nBold);
		labelGamemode.setBounds(15,210,100,40);
		spinnerGamemode = new GameSpinner(120,215,155,30,game.getGamemodes(),"",nBold,game.getGamemode());
		spinnerGamemode.addActionListener(al);
		boxFF = new JCheckBox("Friendly Fire");
		boxFF.addActionListener(al);
		boxFF.setFont(nBold);
		boxFF.setOpaque(false);
		boxFF.setSelected(game.getFriendlyFire());
		boxFF.setBounds(280,210,140,40);
		
		buttonHost = new JButton("Start server");
		buttonHost.setFont(MediaLib.fontInput);
		buttonHost.setOpaque(false);
		buttonHost.setBounds(20, 270, 390, 40);
		buttonHost.addActionListener(al);
		hosting.add(labelHosting);
		hosting.add(boxNetwork);
		hosting.add(boxDedicated);
		hosting.add(labelHostPort);
		hosting.add(textHostPort);
		hosting.add(labelPlayers);
		hosting.add(textPlayers);
		hosting.add(labelBots);
		hosting.add(textBots);
		hosting.add(labelMap);
		hosting.add(spinnerMap);
		hosting.add(labelGamemode);
		hosting.add(spinnerGamemode);
		hosting.add(boxFF);
		hosting.add(buttonHost);
		
		// Connecting and disconnect screens share the menu background; setConnecting fills the
		// address label of both.
		connectscreen = new Picture(0,0,APP_WIDTH,APP_HEIGHT,MediaLib.mmBG);
		labelConnectTo = new JLabel("");
		labelConnectTo.setBounds(0,125,APP_WIDTH,100);
		labelConnectTo.setHorizontalAlignment(JLabel.CENTER);
		labelConnectTo.setForeground(new Color(150,150,0));
		labelConnectTo.setFont(MediaLib.fontBig);
		labelConnectState = new JLabel("");
		labelConnectState.setBounds(0,250,APP_WIDTH,100);
		labelConnectState.setFont(MediaLib.fontBig);
		labelConnectState.setHorizontalAlignment(JLabel.CENTER);
		
		buttonAbort = new JButton("Abort connecting");
		buttonAbort.setFont(MediaLib.fontInput);
		buttonAbort.setOpaque(false);
		buttonAbort.setBounds(150, 450, 500, 50);
		buttonAbort.addActionListener(al);
		
		connectscreen.add(labelConnectTo);
		connectscreen.add(labelConnectState);
		connectscreen.add(buttonAbort);
		
		dcscreen = new Picture(0,0,APP_WIDTH,APP_HEIGHT,MediaLib.mmBG);
		labelDcFrom = new JLabel("");
		labelDcFrom.setBounds(0,125,APP_WIDTH,100);
		labelDcFrom.setHorizontalAlignment(JLabel.CENTER);
		labelDcFrom.setForeground(new Color(150,0,0));
		labelDcFrom.setFont(MediaLib.fontBig);
		labelDcReason = new JLabel("");
		labelDcReason.setBounds(0,250,APP_WIDTH,100);
		labelDcReason.setFont(MediaLib.fontBig);
		labelDcReason.setHorizontalAlignment(JLabel.CENTER);
		
		buttonBack = new JButton("Back to main menu");
		buttonBack.setFont(MediaLib.fontInput);
		buttonBack.setOpaque(false);
		buttonBack.setBounds(150, 450, 500, 50);
		buttonBack.addActionListener(al);
		dcscreen.add(labelDcFrom);
		dcscreen.add(labelDcReason);
		dcscreen.add(buttonBack);
		
		mmscreen = new Picture(0,0,APP_WIDTH,APP_HEIGHT,MediaLib.mmBG);
		
		mmscreen.add(new Picture(100,4,MediaLib.title));
		mmscreen.add(labelVersion);
		mmscreen.add(labelName);
		mmscreen.add(textName);
		mmscreen.add(picWeapon);
		mmscreen.add(spinnerWeapon);
		mmscreen.add(picExtra);
		mmscreen.add(spinnerExtra);
		mmscreen.add(picTeam);
		mmscreen.add(spinnerTeam);
		mmscreen.add(labelIP);
		mmscreen.add(textIP);
		mmscreen.add(labelPort);
		mmscreen.add(textPort);
		mmscreen.add(buttonConnect);
		mmscreen.add(buttonJoinOfficial);
		
		mmscreen.add(hosting);
		mmscreen.add(buttonQuit);
		mmscreen.add(buttonRespawn);
		
		//Sonstiges:
		content.remove(ladescreen);
		content.add(mmscreen);
		updateMM();
		// If an update dialog was already open, it is asked to take focus so the new main window
		// does not cover it.
		if(updateDlg != null) updateDlg.requestFocus();
	}
	
	/**
	 * Syncs the preview pictures to the spinners, and the enabled states to the checkboxes. Weapon
	 * choice 4 and extra choice 6 show the first team image instead of an entry from their own
	 * arrays. Dedicated mode and the host port are only enabled when Network is ticked.
	 */
	private void updateMM() {
		int weapon = spinnerWeapon.getChoice();
		if(weapon == 4) {
			picWeapon.setImage(MediaLib.teams[0]);
		} else {
			picWeapon.setImage(MediaLib.weapons[weapon]);
		}
		int extra = spinnerExtra.getChoice();
		if(extra == 6) {
			picExtra.setImage(MediaLib.teams[0]);
		} else {
			picExtra.setImage(MediaLib.extras[extra]);
		}
		int team = spinnerTeam.getChoice();
		picTeam.setImage(MediaLib.teams[team]);
		boxDedicated.setEnabled(boxNetwork.isSelected());
		textHostPort.setEnabled(boxNetwork.isSelected());
		// friendly fire only matters in team mode
		boxFF.setEnabled(spinnerGamemode.getChoice() == 1);
		build();
	}
	
	/**
	 * Called from outside the Swing thread when the client enters the game; the screen change is
	 * queued. Respawn and Quit become visible and held keys and chat are reset before the panel
	 * gets focus.
	 */
	public void setIngame() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				buttonQuit.setVisible(true);
				buttonRespawn.setVisible(true);
				inputMgr.resetKeys();
				ds.closeChat();
				content.remove(connectscreen);
				content.add(ds);
				onIngame();
				build();
				ds.requestFocusInWindow();
			}
		});
	}
	
	/**
	 * A null target means the local server. Both ds and mmscreen are removed because this runs
	 * from the main menu and, through reconnect, from the game; removing a component that is not a
	 * child does nothing.
	 */
	private void setConnecting(String to) {
		buttonAbort.setEnabled(true);
		labelConnectState.setText(getStepAsText(STEP_NONE));
		labelConnectTo.setText(to == null ? "local server" : to);
		// The disconnect screen's address is set here, so it later shows the target of the most
		// recent connection attempt.
		labelDcFrom.setText(to == null ? "local server" : to);
		content.remove(ds);
		content.remove(mmscreen);
		content.add(connectscreen);
		build();
	}
	
	/**
	 * After a screen is swapped, validate lays out the new child and repaint redraws it; without
	 * this the old screen can stay visible.
	 */
	private void build() {
		window.validate();
		window.repaint();
	}
	
	/**
	 * Connection progress codes passed to setConnectionStep and turned into text by getStepAsText.
	 */
	public static final int STEP_NONE = 0;
	public static final int STEP_CONNECTING = 1;
	public static final int STEP_W4G = 2;
	public static final int STEP_MAP = 3;
	
	/**
	 * Thread-safe entry point: the label update is queued on the Swing thread.
	 */
	public void setConnectionStep(final int step) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				labelConnectState.setText(getStepAsText(step));
				build();
			}
		});
	}
	
	/**
	 * Any code outside 0 to 3 shows a question mark.
	 */
	private String getStepAsText(int step) {
		switch(step) {
			case STEP_NONE:
				return "Starting connection...";
			case STEP_CONNECTING:
				return "Connecting...";
			case STEP_W4G:
				return "Waiting for server...";
			case STEP_MAP:
				return "Receiving map...";
		}
		return "?";
	}
	
	/**
	 * Reads the server address under the game-state lock, then reopens the connecting screen; a
	 * local server shows local server instead of an address.
	 */
	public void reconnect() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (gs.lock) {
					setConnecting(gs.serverLocal ? null : gs.serverIP+":"+gs.serverPort);
				}
			}
		});
	}
	
	/**
	 * Queued on the Swing thread. The reason text uses the server version stored in the game
	 * state, any of the three live screens is removed, and onQuit puts the main menu back in its
	 * disconnected form for when Back is pressed.
	 */
	public void setDisconnected(final DisconnectReason reason) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				String version = gs.serverVersion;
				buttonQuit.setVisible(false);
				buttonRespawn.setVisible(false);
				labelDcReason.setText(reason.getAsText(version));
				content.remove(ds);
				content.remove(connectscreen);
				content.remove(mmscreen);
				content.add(dcscreen);
				onQuit();
				build();
			}
		});
	}
	
	/**
	 * Repaints are queued rather than run directly, so drawing always happens on the Swing thread.
	 */
	public void drawGame() {
		SwingUtilities.invokeLater(repainter);
	}
	
	/**
	 * Key and mouse listener for the game panel. Codes 0 to 6 go to the client as actions with 1
	 * for pressed and 0 for released; codes 80 and above act on the UI only.
	 */
	public class InputMgr implements KeyListener, MouseListener, MouseMotionListener {
		public static final int KEY_SCOREBOARD = 0;
		/**
		 * Pressed state per game key, indexed by getKey's result; 100 entries leave room for the
		 * local codes up to 86. keys2 is set and cleared together with keys.
		 */
		public boolean keys[] = new boolean[100];
		public boolean keys2[] = new boolean[keys.length];
		
		public InputMgr() {
			resetKeys();
		}
		
		public void resetKeys() {
			for(int i = 0; i < keys.length; i++) {
				keys[i] = false;
				keys2[i] = false;
			}
		}
		
		/**
		 * Sends a release for actions 0 through 5, the movement, fire and reload codes, under the
		 * game-state lock; action 6 is not released here.
		 */
		public void stopKeys() {
			synchronized (gs.lock) {
				FGAClient.get().action(0,0);
				FGAClient.get().action(1,0);
				FGAClient.get().action(2,0);
				FGAClient.get().action(3,0);
				FGAClient.get().action(4,0);
				FGAClient.get().action(5,0);
			}
		}
		
		/**
		 * Stores the raw mouse position in the game state, and sends the client the position
		 * shifted by 300 on both axes, e.g. (350,280) becomes (50,-20).
		 */
		private void doMouse(MouseEvent e) {
			try {
				synchronized (gs.lock) {
					gs.mouseAt.x = e.getX();
					gs.mouseAt.y = e.getY();
					FGAClient.get().mouseAction(e.getX()-300, e.getY()-300);
				}
			} catch (Exception ex) {
				onErrorSwing(ex);
			}
		}
		/**
		 * Maps a key code to a game key: 0-6 are sent to the client as actions,
		 * 80 and above are handled locally by the UI.
		 */
		private int getKey(int kc, int loc) {
			// Arrow keys and W, A, S, D map to the same four codes, so either set moves. The
			// location argument is not used.
			switch(kc) {
				case KeyEvent.VK_TAB:
					return 80; // scoreboard
				case KeyEvent.VK_ENTER:
					return 86; // chat
				case KeyEvent.VK_PAUSE:
					return 6;
				case KeyEvent.VK_ESCAPE:
					return 85; // main menu
				case KeyEvent.VK_R:
					return 5; // reload
				case KeyEvent.VK_F2:
					return 81; // fullscreen
				case KeyEvent.VK_F3:
					return 84; // screenshot
				case KeyEvent.VK_F5:
					return 82; // sound on/off
				case KeyEvent.VK_F7:
					return 83; // render time
	
				case KeyEvent.VK_UP:
					return 0;
				case KeyEvent.VK_DOWN:
					return 1;
				case KeyEvent.VK_LEFT:
					return 2;
				case KeyEvent.VK_RIGHT:
					return 3;
					
				case KeyEvent.VK_W:
					return 0;
				case KeyEvent.VK_S:
					return 1;
				case KeyEvent.VK_A:
					return 2;
				case KeyEvent.VK_D:
					return 3;
				default:
					return -1;
			}
		}
		public void mouseClicked(MouseEvent e) {
			try {
				doMouse(e);
			} catch (Exception ex) {
				onErrorSwing(ex);
			}
		}
		public void mouseEntered(MouseEvent e) {
			try {
				doMouse(e);
			} catch (Exception ex) {
				onErrorSwing(ex);
			}
		}
		public void mouseExited(MouseEvent e) {
			try {
				doMouse(e);
			} catch (Exception ex) {
				onErrorSwing(ex);
			}
		}
		/**
		 * Mouse press and release send action 4 with 1 or 0; dragging resends the pressed state
		 * along with the new position.
		 */
		public void mousePressed(MouseEvent e) {
			try {
				doMouse(e);
				FGAClient.get().action(4,1);
			} catch (Exception ex) {
				onErrorSwing(ex);
			}
		}
		public void mouseReleased(MouseEvent e) {
			try {
				doMouse(e);
				FGAClient.get().action(4,0);
			} catch (Exception ex) {
				onErrorSwing(ex);
			}
		}
		public void keyPressed(KeyEvent e) {
			int key = getKey(e.getKeyCode(),e.getKeyLocation());
			// Unmapped keys are ignored, and a key already down is skipped, so the auto-repeat
			// presses of a held key send nothing until it is released.
			if(key == -1 || keys[key]) return;
			keys[key] = true;
			keys2[key] = true;
			synchronized (gs.lock) {
				switch(key) {
					case 80:
						gs.showScore = true;
					break;
					case 81:
						// F2 toggles fullscreen; when no fullscreen mode was found, setFullscreen
						// does nothing.
						setFullscreen(!fullscreened);
					break;
					case 82:
						MediaLib.playSound = !MediaLib.playSound;
					break;
					case 83:
						gs.showRendertime = !gs.showRendertime;
					break;
					case 84:
						Misc.makeScreenshot(ds,FightgameAlpha.SETTINGS_PATH+"screenshots/");
						System.out.println("SS Taken");
					break;
					case 85:
						// Escape leaves the game view for the menu without disconnecting.
						fromGameToMM();
					break;
					case 86:
						// Enter opens chat only when it is closed, so a second press does not
						// clear text already typed.
						if(!ds.textChat.isVisible()) {
							ds.openChat();
						}
					break;
					default:
						// Codes 0 to 6 reach the client as pressed actions.
						FGAClient.get().action(key,1);
					break;
				}
			}
			ds.repaint();
		}
		public void keyReleased(KeyEvent e) {
			int key = getKey(e.getKeyCode(),e.getKeyLocation());
			if(key == -1) return;
			keys[key] = false;
			keys2[key] = false;
			// Only the scoreboard has a release effect among the local keys; every other release,
			// local keys included, is sent to the client as action code and 0.
			if(key == 80) {
				synchronized (gs.lock) {
					gs.showScore = false;
				}
			} else {
				FGAClient.get().action(key,0);
			}
			ds.repaint();
		}
		public void keyTyped(KeyEvent event) {}

		public void mouseDragged(MouseEvent e) {
			try {
				doMouse(e);
				FGAClient.get().action(4,1);
			} catch (Exception ex) {
				onErrorSwing(ex);
			}
		}

		public void mouseMoved(MouseEvent e) {
			try {
				doMouse(e);
			} catch (Exception ex) {
				onErrorSwing(ex);
			}
		}
	}
	

	/**
	 * Game drawing panel: it paints through the game state and holds the chat field that openChat
	 * and closeChat toggle.
	 */
	private class Drawscreen extends JPanel {
		private static final long serialVersionUID = 1L;
		private GameText textChat;
		public Drawscreen() {
			textChat = new GameText(30, 540, 540, 30, "", "");
			textChat.setBorder(BorderFactory.createLineBorder(Color.BLACK));
			// Chat input is limited to 40 characters.
			textChat.setMaxChars(40);
			textChat.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					int kc = e.getKeyCode();
					// Escape or Enter in the chat field hides it and hands focus back to the panel
					// so game keys work again.
					if (kc == KeyEvent.VK_ESCAPE || kc == KeyEvent.VK_ENTER) {
						closeChat();
					}
				}
			});
			textChat.setVisible(false);
			add(textChat);
			// With focus traversal keys off, Tab reaches keyPressed as the scoreboard key instead
			// of moving focus to another component.
			setFocusTraversalKeysEnabled(false);
			setBounds(0, 0, APP_WIDTH, APP_HEIGHT);
			setLayout(null);
			setFocusable(true);
			addKeyListener(inputMgr);
			addMouseListener(inputMgr);
			addMouseMotionListener(inputMgr);
		}
		
		/**
		 * Called from onLoaded, once the input font has been loaded.
		 */
		public void postload() {
			textChat.setFont(MediaLib.fontInput);
		}
		
		public void openChat() {
			textChat.setText("");
			textChat.setVisible(true);
			// Focus moves to the field so typing goes to chat instead of the game's key listener.
			textChat.requestFocusInWindow();
		}
		
		public void closeChat() {
			textChat.setVisible(false);
			requestFocusInWindow();
		}
		
		public void paintComponent(Graphics graphics) {
			// The background is cleared first; after an error nothing further is drawn.
			super.paintComponent(graphics);
			if(stopped) return;
			Graphics2D g = (Graphics2D)graphics;
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			try {
				// Render failures are sent to the error screen rather than thrown out of the paint
				// call.
				gs.render(g);
			} catch (Exception ex) {
				onErrorSwing(ex);
			}
		}
	}
	
	/**
	 * Rebuilds the dedicated console's player list as HTML on the Swing thread. Bots are the
	 * number of player entries minus the humans, e.g. 7 entries with 4 humans shows 3 bots.
	 */
	public void setDedicatedInfo(final DedicatedInfo info) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				StringBuilder text = new StringBuilder();
				text.append("<html><body>");
				int count = info.players.length;
				text.append("<h2>Players: " + info.numHumans + " / " + info.maxPlayers + " + " + (count - info.numHumans) + " Bots - " + info.time2String() + " - Objs: " + info.numObjs+"</h2>");
				text.append("# - Name - IP - Ping - Admin - Kills - Deaths - Version<br>");
				for(int i = 0; i < count; i++) {
					DedicatedInfo.Player p = info.players[i];
					text.append(p.nr + " - ");
					// A null name marks a player still connecting, shown with its IP only.
					if(p.name == null) {
						text.append("Connecting: "+p.ip+"<br>");
					} else {
						// Angle brackets in names are escaped so a name cannot inject markup into
						// the HTML pane. A null IP marks a bot and a null version shows this
						// program's own version.
						text.append(p.name.replace("<","&lt;").replace(">","&gt;") + " - " + (p.ip == null ? "[BOT]" : p.ip) + " - " + p.ping + " - " + p.admin + " - " + p.kills + " - " + p.deaths + " - " + (p.version == null ? FightgameAlpha.VERSION : p.version)+"<br>");
					}
				}
				text.append("</body></html>");
				dediPlayers.setText(text.toString());
				// The tray tooltip is only set when a tray icon was created; gamemode 1 is shown
				// as Teams, any other value as Deathmatch.
				if(trayIcon != null)
					trayIcon.setToolTip("Fightgame Alpha v0.3.0 Dedicated Server\n" + info.time2String()+"\n" + info.mapname + " - " + (info.gamemode == 1 ? "Teams" : "Deathmatch") + "\n" + info.numHumans + " / " + info.maxPlayers);
			}
		});
	}

	public void addChat(final String chatMsg) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// Keeps only the newest 500 characters of the log: a 520-character result drops
				// its first 20.
				String chat = dediChat.getText()+"\n"+chatMsg;
				if(chat.length() > 500)
					chat = chat.substring(chat.length()-500);
				dediChat.setText(chat);
			}
		});
	}
	
	/**
	 * Queues the official-server button refresh once the lookup has finished on another thread.
	 */
	public void onOfficialServerLoaded() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				checkOfficialServerButton();
			}
		});
	}
	
	/**
	 * Builds and shows an update dialog on the Swing thread; it has no owner frame and closing
	 * disposes it.
	 */
	public void onUpdateFound() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				MediaLib.playSound(MediaLib.SOUND_UPDATE);
				final JDialog dlg = new JDialog((Frame)null,"Update available!");
				dlg.setResizable(false);
				dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				Container content = dlg.getContentPane();
				
				content.setLayout(null);
				content.setPreferredSize(new Dimension(400,200));
				
				final JLabel info = new JLabel("There's an update for FGA!");
				info.setBounds(5, 0, 380, 40);
				info.setFont(MediaLib.fontUi);
				content.add(info);
				
				JLabel icon = new JLabel(new ImageIcon(MediaLib.crosshair));
				icon.setBounds(10,45,60,60);
				content.add(icon);
				
				JLabel name = new JLabel("FGA "+MediaLib.newUpdateName);
				name.setBounds(80, 45, 325, 60);
				name.setFont(MediaLib.fontUiBig);
				content.add(name);
				
				JButton button = new JButton("Go to download page");
				button.setBounds(25, 130, 350, 50);
				button.setFont(MediaLib.fontUi);
				button.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							try {
								Desktop.getDesktop ().browse (new URI ("http://game-downloads.example/fgalpha/"));
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				);
				content.add(button);
				
				dlg.pack();
				dlg.setLocationRelativeTo(null);
				
				// pulses the info text between black and red
				final Timer t = new Timer(1,new ActionListener() {
					int step = 0;
					public void actionPerformed(ActionEvent e) {
						step++;
						if(step > 255) step = -254;
						info.setForeground(new Color(Math.abs(step),0,0));
					}
				});
				t.start();
				dlg.addWindowListener(new WindowAdapter() {
					public void windowClosed(WindowEvent e) {
						t.stop();
					}
				});
				dlg.setVisible(true);
				// Kept so createUI can bring the dialog to the front if it opened before the main
				// menu was built.
				updateDlg = dlg;
			}
		});
	}
	
	private void checkOfficialServerButton() {
		// Skips the update when createUI has not yet built the button.
		if(buttonJoinOfficial != null) {
			synchronized (MediaLib.lock) {
				// The label only changes once the lookup is done; until then it keeps
				// Searching....
				if(MediaLib.officialDone) {
					if(MediaLib.officialOffline) {
						buttonJoinOfficial.setFont(MediaLib.fontPlayer);
						buttonJoinOfficial.setText("Official Server OFFLINE");
					} else {
						buttonJoinOfficial.setText("Official Server");
					}
					window.repaint();
				}
				// Checked under MediaLib's lock: the button is enabled only when an official IP is
				// known and the server is not marked offline.
				buttonJoinOfficial.setEnabled(MediaLib.officialIP != null && !MediaLib.officialOffline);
			}
		}
	}
}
