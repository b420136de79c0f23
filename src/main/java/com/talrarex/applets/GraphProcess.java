/*
 * Swing applet that shows a business process map. In init it reads applet parameters, fetches a
 * serialized DrawImageMap from GetDrawImage.do and hands it to a Graph panel inside a scroll pane.
 * A toolbar sits above the panel and a legend panel below it. Each toolbar button runs one of the
 * Action fields, which change public fields of the Graph panel (display mode, zoom step, legend
 * flag) or call its methods, then repaint. The actions also enable and disable each other's
 * buttons to keep zoom and history within their limits.
 */
package com.talrarex.applets;

import com.talrarex.i18n.I18N;
import com.talrarex.util.drawImage.DrawImageMap;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JToolTip;

/**
 * Visualization of business process model 
 */

public class GraphProcess extends JApplet
{

	/**
	 * Base URL of GetDrawImage.do; both fetch attempts use it.
	 */
	private String m_sContextPath;
	private String m_sContextPath1;
	/**
	 * Sent as activityId; when absent it takes the same default string as processId.
	 */
	private String m_sActivityId;
	private String m_sProcessId;
	private static final long serialVersionUID = 1L;
	/**
	 * The classes of the map that GetDrawImage.do writes (its lists read their elements into an Object[]); an answer
	 * holding any other class is not read.
	 */
	static final ObjectInputFilter MAP_CLASSES = ObjectInputFilter.Config.createFilter("com.talrarex.util.drawImage.DrawImageMap;"
			+ "com.talrarex.util.drawImage.Participant;com.talrarex.util.drawImage.Activities;com.talrarex.util.drawImage.Transition;"
			+ "java.util.ArrayList;java.lang.Object;java.awt.geom.Point2D$Double;!*");

	/**
	 * The toolbar and each button override createToolTip so their tooltips are JMultiLineToolTip
	 * instances instead of plain JToolTip.
	 */
	JToolBar upperMenu = new JToolBar() 
	{

		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip()
		{
			return new JMultiLineToolTip();
		}
	};
	JButton buttonMenu1 = new JButton() 
	{

		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip() 
		{
			return new JMultiLineToolTip();
		}
	};
	JButton buttonMenu2 = new JButton() 
	{

		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip() 
		{
			return new JMultiLineToolTip();
		}
	};
	JButton buttonMenu3 = new JButton() 
	{

		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip() 
		{
			return new JMultiLineToolTip();
		}
	};
	JButton buttonMenu4 = new JButton() 
	{

		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip()
		{
			return new JMultiLineToolTip();
		}
	};
	JButton buttonMenu5 = new JButton() 
	{

		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip() 
		{
			return new JMultiLineToolTip();
		}
	};
	JButton buttonMenu6 = new JButton() 
	{

		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip()
		{
			return new JMultiLineToolTip();
		}
	};
	JButton buttonMenu7 = new JButton() 
	{

		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip()
		{
			return new JMultiLineToolTip();
		}
	};
	JButton buttonMenu8 = new JButton() 
	{

		private static final long serialVersionUID = 1L;

		@Override
		public JToolTip createToolTip() 
		{
			return new JMultiLineToolTip();
		}
	};

	/**
	 * The String constructor reads files from relative paths on the local file system, not from
	 * the applet's code base.
	 */
	Icon icon1 = new ImageIcon("Images/graphAll.gif");
	Icon icon2 = new ImageIcon("Images/graph.gif");
	Icon icon3 = new ImageIcon("Images/showhistory.gif");
	Icon icon4 = new ImageIcon("Images/zoomin.gif");
	Icon icon5 = new ImageIcon("Images/zoomout.gif");
	Icon icon6 = new ImageIcon("Images/actualsize.gif");
	Icon icon7 = new ImageIcon("Images/bottommenu.gif");
	Icon icon8 = new ImageIcon("Images/transitions.gif");

	/**
	 * Created in init from the fetched map; every action dereferences it, so no action may run
	 * before init.
	 */
	Graph panel1;
	JScrollPane scroller = new JScrollPane(panel1);
	/**
	 * Width given to the toolbar in init; the Graph panel keeps its own appletWidth.
	 */
	int appletWidth = 500;
	int menuHeight = 30;
	Panel legenda;
	/**
	 * Null if both fetch attempts fail; it is still passed to the Graph constructor.
	 */
	DrawImageMap ImageMap;

    /**
     * Fetches the map for the current process and activity. On any exception it retries the same
     * URL with doInput set and an octet-stream Content-Type header, and returns null if that also
     * fails. The ids go into the query unencoded.
     */
    DrawImageMap getImageMap() 
	{
		URL url;
		try 
		{

			// tu jest odwolywanie sie do servletu realizujacego pobranie
			// mapy procesu na poziomie serwera i przekazanie jej do Appleta

			url = new URL( m_sContextPath + "/GetDrawImage.do?" + "processId="
					+ m_sProcessId + "&activityId=" + m_sActivityId);

			URLConnection con = url.openConnection();
			con.setUseCaches(false);

			InputStream in = con.getInputStream();
			ObjectInputStream objStream = new ObjectInputStream(in);
			// Set before readObject so MAP_CLASSES applies to the map and to every object nested
			// in it; a rejected class throws and leads to the retry.
			objStream.setObjectInputFilter(MAP_CLASSES);
			// tu dane obrazka zostaja przekazane do deserializacji
			DrawImageMap drawImageMap = (DrawImageMap) objStream.readObject();
			return drawImageMap;
		} 
		catch (Exception e) 
		{
			try {

			// ponowna proba pobrania mapy procesu z innymi ustawieniami polaczenia

			url = new URL(m_sContextPath + "/GetDrawImage.do?" + "processId="
					+ m_sProcessId + "&activityId=" + m_sActivityId);

			URLConnection con = url.openConnection();

		    con.setDoInput(true);
			con.setUseCaches(false);
			con.setRequestProperty("Content-Type", "application/octet-stream");

			InputStream in = con.getInputStream();
			ObjectInputStream objStream = new ObjectInputStream(in);
			objStream.setObjectInputFilter(MAP_CLASSES);
			// tu dane obrazka zostaja przekazane do deserializacji
			DrawImageMap drawImageMap = (DrawImageMap) objStream.readObject();
			return drawImageMap;
			} 
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return null;
		}
	}

	void GetParameters() 
	{
		// Each missing parameter falls back to a fixed default.
		String param = getParameter("processId");
		if (param != null)
			m_sProcessId = param;
		else
			m_sProcessId = "3201_newpkg_zatrudnienie";
		param = getParameter("activityId");
		if (param != null)
			m_sActivityId = param;
		else
			m_sActivityId = "3201_newpkg_zatrudnienie";
		param = getParameter("contextPath");
		if (param != null)
			m_sContextPath = param;
		else
			m_sContextPath = "http://devhost.example:8080/PlusWorkflow";
		param = getParameter("contextPath1");
		if (param != null)
			m_sContextPath1 = param;
		else
			m_sContextPath1 = "http://devhost.example:8080/PlusWorkflow";

	}

	@Override
	public void init() 
	{
		// Used here only to label the buttons; action7 holds its own instance.
		I18N oMessage = new I18N();
		GetParameters();
		// Order matters: parameters build the URL, the map feeds Graph, and the legend reads
		// Graph's colours, so panel1 must exist before legenda.
		ImageMap = getImageMap();
		panel1 = new Graph(ImageMap);
		
		upperMenu.setSize(appletWidth, menuHeight);
		legenda = new legend(panel1.bgColorHistory,panel1.bgColorActual,
				panel1.bgColorNext,panel1.bgColorOther);

		buttonMenu1.setToolTipText(
				oMessage.getString("Pokaz_mape_procesu"));
		buttonMenu2.setToolTipText(
				oMessage.getString("Pokaz_mape_procesu"));
		buttonMenu3.setToolTipText(
				oMessage.getString("Pokaz_historie"));
		buttonMenu4.setToolTipText(
				oMessage.getString("Powieksz"));
		buttonMenu5.setToolTipText(
				oMessage.getString("Pomniejsz"));
		buttonMenu6.setToolTipText(
				oMessage.getString("Pokaz_domyslny_rozmiar"));
		buttonMenu7.setToolTipText(
				oMessage.getString("Ukryj_legende"));
		
		buttonMenu1.setIcon(icon1);
		buttonMenu2.setIcon(icon2);
		buttonMenu3.setIcon(icon3);
		buttonMenu4.setIcon(icon4);
		buttonMenu5.setIcon(icon5);
		buttonMenu6.setIcon(icon6);
		buttonMenu7.setIcon(icon7);

		buttonMenu1.addActionListener(action1);
		buttonMenu2.addActionListener(action2);
		buttonMenu3.addActionListener(action3);
		buttonMenu4.addActionListener(action4);
		buttonMenu5.addActionListener(action5);
		buttonMenu6.addActionListener(action6);
		buttonMenu7.addActionListener(action7);

		// Reset and history start disabled; the zoom buttons re-enable reset and action1
		// re-enables history.
		buttonMenu6.setEnabled(false);
		buttonMenu3.setEnabled(false);

		upperMenu.add(buttonMenu1);
		upperMenu.add(buttonMenu2);
		upperMenu.add(buttonMenu3);
		upperMenu.add(buttonMenu4);
		upperMenu.add(buttonMenu5);
		upperMenu.add(buttonMenu6);
		upperMenu.add(buttonMenu7);

		// A JApplet's content pane uses BorderLayout by default, so the toolbar sits on top, the
		// legend at the bottom and the scroller fills the centre.
		add(upperMenu, BorderLayout.PAGE_START);

		JLabel lab = new JLabel("jjj");
		lab.setBackground(panel1.bgColorHistory);
		lab.setSize(40, 20);
		lab.setLocation(5, 5);
		legenda.add(lab);
		add(legenda, BorderLayout.PAGE_END);

		setSize(800, 600);
		panel1.setLayout(null);
		panel1.setVisible(true);
		// Height grows with the participant count: a participantHeight of 100 with five
		// participants gives a 500-pixel preferred height for the scroll pane to scroll through.
		panel1.setPreferredSize(new Dimension(800, 
				panel1.participantHeight * panel1.countParticipant));
		// the scroller was built before panel1 existed
		scroller.setViewportView(panel1);
		add(scroller, BorderLayout.CENTER);
	}

	/**
	 * Sets showAll to 3 and makes the history button usable; action2 returns to mode 0 and
	 * disables that button again.
	 */
	Action action1 = new AbstractAction() {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent evt) 
		{
			buttonMenu3.setEnabled(true);
			panel1.showAll = 3;
			repaint();

		}
	};
	Action action2 = new AbstractAction() {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent evt) 
		{
			buttonMenu3.setEnabled(false);
			panel1.showAll = 0;
			repaint();
		}
	};
	Action action3 = new AbstractAction() {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent evt) 
		{
			// Shows the history path once; the button then stays disabled until action1 runs
			// again.
			panel1.showHistoryPath2();
			repaint();
			buttonMenu3.setEnabled(false);

		}
	};
	Action action4 = new AbstractAction() {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent evt) 
		{

			buttonMenu5.setEnabled(true);
			buttonMenu6.setEnabled(true);

			// Upper limit of 12 steps: at 11 a click zooms to 12 with the button still enabled,
			// and the next click only disables it.
			if (panel1.zoomValue < 12)
			{
				panel1.zoom(0);
				panel1.zoomValue++;
				// Copies the panel's appletWidth and appletHeight into its preferred size, so the
				// scroll pane sizes itself from them after zooming.
				panel1.setPreferredSize(new Dimension(panel1.appletWidth,
						panel1.appletHeight));
			} 
			else
			buttonMenu4.setEnabled(false);
			repaint();

		}
	};
	Action action5 = new AbstractAction() {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent evt) 
		{

			buttonMenu4.setEnabled(true);
			buttonMenu6.setEnabled(true);

			// Lower limit of 2, handled the same way as the upper limit in action4.
			if (panel1.zoomValue > 2) 
			{
				panel1.zoom(1);
				panel1.zoomValue--;
				panel1.setPreferredSize(new Dimension(panel1.appletWidth,
						panel1.appletHeight));
			} 
			else
				buttonMenu5.setEnabled(false);
			repaint();

		}
	};
	Action action6 = new AbstractAction() 
	{
		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent evt) 
		{

			// Reset moves one zoom step at a time to 8 with the same zoom(0) or zoom(1) the
			// buttons use, and at most one loop runs; from 11, for example, zoom(1) is called
			// three times.
			if (panel1.zoomValue < 8)
				while (panel1.zoomValue != 8) 
				{
					panel1.zoom(0);
					panel1.zoomValue++;
				}

			if (panel1.zoomValue > 8)
				while (panel1.zoomValue != 8) 
				{
					panel1.zoom(1);
					panel1.zoomValue--;
				}

			panel1.setPreferredSize(new Dimension(panel1.appletWidth,
					panel1.appletHeight));
			repaint();

			buttonMenu4.setEnabled(true);
			buttonMenu5.setEnabled(true);
			// Reset stays disabled at step 8 until a zoom button changes the step again.
			buttonMenu6.setEnabled(false);

		}
	};
	Action action7 = new AbstractAction() 
	{
		I18N oMessage = new I18N();

		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent evt) 
		{

			// A showBottomMenu of 1 means the legend is attached; the click removes it or re-adds
			// it at PAGE_END and swaps the tooltip to the opposite action.
			if (panel1.showBottomMenu == 1) 
			{
				panel1.showBottomMenu = 0;
				remove(legenda);
				buttonMenu7.setToolTipText(
				oMessage.getString("Pokaz_legende"));
				repaint();
			} 
			else 
			{
				panel1.showBottomMenu = 1;
				add(legenda, BorderLayout.PAGE_END);
				buttonMenu7.setToolTipText(
				oMessage.getString("Ukryj_legende"));
				repaint();
			}
		}
	};

	Action action8 = new AbstractAction() {

		private static final long serialVersionUID = 1L;

		public void actionPerformed(java.awt.event.ActionEvent evt) 
		{

			// showAll ends at 0 after these two assignments; the action then toggles the Graph's
			// curve flag between 0 and 1.
			panel1.showAll = 1;
			panel1.showAll = 0;
			if (panel1.curve == 1)
			{
				panel1.curve = 0;
				repaint();
			} 
			else
			{
				panel1.curve = 1;
				repaint();
			}

		}
	};

}
