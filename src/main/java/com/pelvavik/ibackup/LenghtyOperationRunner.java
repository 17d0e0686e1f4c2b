package com.pelvavik.ibackup;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.java.swingfx.waitwithstyle.PerformanceInfiniteProgressPanel;

/**
 * run() must be called on the event dispatch thread. doFirstPart runs on a new background thread,
 * and doFinalPart runs back on the event dispatch thread.
 */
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
                // If this throws, doFinalPart and stopProgress never run, and the progress panel
                // stays up.
                doFirstPart();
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
        JFrame mainWin = mainFrame;
        PerformanceInfiniteProgressPanel progressPanel;
        progressPanel = (PerformanceInfiniteProgressPanel)mainWin.getGlassPane();
        progressPanel.setVisible(false);
        mainWin.setGlassPane(_oldPane);
    }
    
    private void startProgress()
    {
        JFrame mainWin = mainFrame;
        // The current glass pane is saved so stopProgress can put it back.
        _oldPane = mainWin.getGlassPane();
        PerformanceInfiniteProgressPanel glassPane;
        mainWin.setGlassPane(glassPane = new PerformanceInfiniteProgressPanel());
        glassPane.setVisible(true);
    }
    
    protected abstract void doFirstPart();
    protected abstract void doFinalPart();
}
