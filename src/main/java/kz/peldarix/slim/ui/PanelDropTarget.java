/*
 * Accepts text dropped on an InstrContainerForm and passes it, trimmed, to installInstrument. The
 * drop counts as done only when that call returns non-null. Any data other than a string is
 * rejected before it is read.
 */
package kz.peldarix.slim.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;

import org.apache.log4j.Logger;

/**
 * Lets a symbol dragged as text onto an instrument cell install that instrument there.
 */
public class PanelDropTarget extends DropTarget {
    private static final Logger log = Logger.getLogger(PanelDropTarget.class);

    private final InstrContainerForm form;

    public PanelDropTarget(InstrContainerForm form) {
        // Passing no listener is fine here, because drop is overridden below.
        super(form, DnDConstants.ACTION_COPY_OR_MOVE, null);
        this.form = form;
    }

    @Override
    public synchronized void drop(DropTargetDropEvent e) {
        if (!e.isDataFlavorSupported(DataFlavor.stringFlavor)) {
            e.rejectDrop();
            return;
        }
        // Once the drop is accepted, every path ends in exactly one dropComplete, true or false,
        // so a failed read or install is still reported to the drag source.
        e.acceptDrop(DnDConstants.ACTION_COPY);
        try {
            String symbol = (String) e.getTransferable().getTransferData(DataFlavor.stringFlavor);
            e.dropComplete(form.installInstrument(symbol.trim()) != null);
        } catch (Exception ex) {
            log.error("Drop failed: " + ex.getMessage());
            e.dropComplete(false);
        }
    }
}
