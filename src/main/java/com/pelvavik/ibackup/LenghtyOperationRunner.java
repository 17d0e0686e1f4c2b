/*
 * Runs a long task behind a progress panel that covers the frame. run saves the frame's glass pane
 * and shows an infinite progress panel. A new thread then calls doFirstPart, and afterwards queues
 * doFinalPart and the glass pane restore on the Swing event thread.
 */
package com.pelvavik.ibackup;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.java.swingfx.waitwithstyle.PerformanceInfiniteProgressPanel;

public abstract class LenghtyOperationRunner implements Runnable {

    Component _oldPane;
    JFrame mainFrame;

    public LenghtyOperationRunner (JFrame mainFrame) {
        this.mainFrame = mainFrame;
    }
    
    public void run()
    {
        startProgress();
        Thread longOp = new Thread(new Runnable()
        {
            public void run()
            {
                doFirstPart();
                // doFinalPart and stopProgress run on the event thread only after doFirstPart
                // returns, so the final part may update Swing components.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        doFinalPart();
                        stopProgress();
                    }
                });
            }
        });
        longOp.start();
    }
    
    private void stopProgress()
    {
        // The cast expects the glass pane to still be the panel that startProgress set; if it was
        // replaced in the meantime, this throws.
        PerformanceInfiniteProgressPanel progressPanel = (PerformanceInfiniteProgressPanel)mainFrame.getGlassPane();
        progressPanel.setVisible(false);
        mainFrame.setGlassPane(_oldPane);
    }
    
    private void startProgress()
    {
        // Kept so that stopProgress can put the frame's earlier glass pane back.
        _oldPane = mainFrame.getGlassPane();
        PerformanceInfiniteProgressPanel glassPane = new PerformanceInfiniteProgressPanel();
        mainFrame.setGlassPane(glassPane);
        glassPane.setVisible(true);
    }
    
    protected abstract void doFirstPart();
    protected abstract void doFinalPart();
}
