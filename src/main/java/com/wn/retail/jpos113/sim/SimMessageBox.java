/*
 * A Swing dialog shows a message, optional extra components and a chosen set of buttons, then
 * reports which button closed it. All doShow overloads lead into the three-argument one. That one
 * builds the layout, places the box over a fixed 640x480 area, shows it and returns endStatus.
 * Only actionPerformed and the window adapter write endStatus, and each first disposes the dialog.
 */
package com.wn.retail.jpos113.sim;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class SimMessageBox extends JDialog implements ActionListener{
    protected Frame FatherFrm;

    /**
     * The button flags are distinct bits, so they can be ORed together. For example, MB_YES|MB_NO
     * is 0x000C. The same single-bit values come back as the result.
     */
    final static public int MB_OK     = 0x0001;
    final static public int MB_CANCEL = 0x0002;
    final static public int MB_YES    = 0x0004;
    final static public int MB_NO     = 0x0008;

    /**
     * Stays 0 until a button or the close box sets it. It is volatile because the event thread
     * writes it while a caller on another thread polls it.
     */
    protected volatile int endStatus=0;
    Object waitObj = new Object();
        
    protected JButton OkBtn;               
    protected JButton CancelBtn;           
    protected JButton YesBtn;              
    protected JButton NoBtn;               

    /**
     * Set by the four-argument doShow and never cleared, so it stays in effect for later calls on
     * this instance; null selects the message-only layout.
     */
    protected JComponent [] components=null;

    public SimMessageBox( Frame Frm, boolean doModal ){
        super( Frm, doModal );
        FatherFrm = Frm;
        windowAdapter= new MyWindowAdapter(this);
        addWindowListener(windowAdapter);
    }
    public SimMessageBox( Frame Frm ){
        super( Frm, true );
        FatherFrm = Frm;
        windowAdapter= new MyWindowAdapter(this);
        addWindowListener(windowAdapter);
    }
    /**
     * With no owner frame, FatherFrm stays null; the dialog is still modal.
     */
    public SimMessageBox( ){

        super( (Frame)null, true );
        windowAdapter= new MyWindowAdapter(this);
        addWindowListener(windowAdapter);
    }
    public int doShow( String title, String message,JComponent []components, int buttons ){
        this.components = components;
        return doShow( title, message, buttons );
    }
    public int doShow( String title, String message ){
       return doShow( title, message, MB_OK );
    }
    public int doShow( String title, String message, int buttons ){
        int x,y;
        setTitle(title);
        getContentPane().setLayout(new BorderLayout());

        JPanel p = new JPanel();
        p.setLayout( new FlowLayout() );

        // Without extra components the message fills the centre. With them, the message moves
        // north and the components stack one per row in a single-column grid.
        if( components==null ){
            if( message != null )
                getContentPane().add(new JLabel(message), "Center");
        }else{
            if( message != null )
                getContentPane().add(new JLabel(message), "North");
            JPanel p1 = new JPanel();
            p1.setLayout(new java.awt.GridLayout(components.length,1));
            for( int i=0; i< components.length; i++ ){
                p1.add(components[i]);
            }
            getContentPane().add(p1, "Center");
        }

        // Buttons are added in a fixed order (Cancel, OK, NO, YES) whatever the bit order. A flag
        // of 0 shows no buttons, so only the close box can end the dialog, giving MB_CANCEL.
        if( (buttons & MB_CANCEL) != 0 ){
             p.add( CancelBtn = new JButton("Cancel"));
             CancelBtn.addActionListener( this );
        }
        if( (buttons & MB_OK) != 0 ){
             p.add( OkBtn = new JButton("OK"));
             OkBtn.addActionListener( this );
        }

        if( (buttons & MB_NO) != 0 ){
             p.add( NoBtn = new JButton("NO"));
             NoBtn.addActionListener( this );
        }

        if( (buttons & MB_YES) != 0 ){
             p.add( YesBtn = new JButton("YES"));
             YesBtn.addActionListener( this );
        }

        getContentPane().add( p, "South");


        pack();

        Rectangle R1 = getBounds();
        // The box is centred on a fixed 640x480 area rather than on the owner or the screen. A
        // 200x100 box lands at (220,190); a box wider than 640 gets a negative x, clamped to 1.
        Rectangle R =  new Rectangle( 0,0,640,480 );
        x = R.x + R.width/2 - R1.width/2;
        y = R.y + R.height/2 - R1.height/2;
        if( x<1 )x=1;
        if( y<1 )y=1;
        setLocation( x, y );
        doLayout();
        setVisible( true );

        // wait until a button or closing the window sets the result; on the event thread a box that
        // is not modal returns at once (0 while no result), as waiting there would stop its buttons
        while( endStatus==0 && !SwingUtilities.isEventDispatchThread() ) {
            try {
                Thread.sleep( 1000 );
            } catch (InterruptedException e) {
            }
        }

        return endStatus;

    }

    class MyWindowAdapter extends WindowAdapter {
        Window frm;
        public MyWindowAdapter(Window frm) {
            this.frm=frm;
        }
        /**
         * Closing the window counts as Cancel even when no Cancel button was shown.
         */
        public void windowClosing( WindowEvent e) {
            dispose();
            endStatus = MB_CANCEL;
        }
    }
    private MyWindowAdapter windowAdapter=null;

    /**
     * The source is matched by identity against the stored buttons. Each branch disposes the
     * dialog, then records that button's flag as the result doShow returns.
     */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        if( src instanceof JButton ){
            if( src==OkBtn ){
                dispose();
                endStatus = MB_OK;
            }else if( src == CancelBtn ){
                dispose();
                endStatus = MB_CANCEL;
            }else if( src == YesBtn ){
                dispose();
                endStatus = MB_YES;
            }else if( src == NoBtn ){
                dispose();
                endStatus = MB_NO;
            }
        }
    }

}
