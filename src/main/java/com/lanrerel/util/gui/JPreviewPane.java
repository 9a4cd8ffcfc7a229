/*
 * Shows a selection component next to a live preview of its current value in a JSplitPane. It
 * listens to every property change on the selection component. Each change pulls the value from
 * the retriever, turns it into a component through the PatternExtractor, swaps it into the preview
 * panel and re-fires the event from this pane. When no extractor is given, Menus.getComponentFor
 * is used. showSelectDialog wraps such a pane in a FormHelper dialog.
 */
package com.lanrerel.util.gui;

import com.lanrerel.util.PatternExtractor;
import com.lanrerel.util.ValueRetriever;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.event.AncestorEvent;

/**
 * This component shows a visualization of an object.
 * 
 * @param <T> is the type of object that is visualized
 */
public class JPreviewPane<T> extends JComponent 
implements PropertyChangeListener, ValueRetriever<T> {
	private static final long serialVersionUID = 1L;
	private final Component selectionComp;
	private final ValueRetriever<T> retriever;
	private final JPanel previewPanel = new JPanel(new BorderLayout());
	private final PatternExtractor<? super T, ? extends Component> pe;
	private final JSplitPane splitPane;

	public JPreviewPane(Component selectionComp, ValueRetriever<T> retriever) {
		this(selectionComp, retriever, null);
	}
	
	public JPreviewPane(Component selectionComp, ValueRetriever<T> retriever, 
			PatternExtractor<? super T, ? extends Component> pe) {
		this(selectionComp, retriever, pe, JSplitPane.HORIZONTAL_SPLIT);
	}
	
	public JPreviewPane(Component selectionComp, ValueRetriever<T> retriever, 
			PatternExtractor<? super T, ? extends Component> pe, int splitOrientation) {
		this.selectionComp = selectionComp;
		this.retriever = retriever;
		if (pe == null) {
			this.pe = getDefaultComponentExtractor();
		}
		else {
			this.pe = pe;
		}
		// Any property change on the selection component, not only value changes, rebuilds the
		// preview.
		selectionComp.addPropertyChangeListener(this);
		previewPanel.setLayout(new BorderLayout());
		// The preview starts with the extractor's output for null, so the panel has content and a
		// size before anything is selected.
		previewPanel.add(this.pe.extractPattern(null));
		splitPane = new JSplitPane(splitOrientation, true, selectionComp, previewPanel);
		splitPane.setOneTouchExpandable(true);
		setLayout(new BorderLayout());
		add(splitPane);
		Dimension csize = selectionComp.getPreferredSize();
		Dimension psize = previewPanel.getPreferredSize();
		Insets is = splitPane.getInsets();
		boolean h = splitOrientation == JSplitPane.HORIZONTAL_SPLIT;
		// For a horizontal split with a 200x300 selection, a 100x50 preview, a divider of 5 and
		// zero insets, this gives 305x300. The insets add nothing, and adding the divider to both
		// sides gives 310x305.
		Dimension dim = new Dimension(
				h ? csize.width + psize.width + splitPane.getDividerSize() : csize.width, 
				h ? csize.height : csize.height + psize.height + splitPane.getDividerSize());
		dim = new Dimension(dim.width + is.left + is.right, dim.height + is.top + is.bottom);
		dim = new Dimension(dim.width + (h ? splitPane.getDividerSize() : 0), 
				dim.height + (h ? splitPane.getDividerSize() : 0));
		splitPane.setPreferredSize(dim);
		// Puts the divider just past the selection component's preferred size, offset by the split
		// pane's leading inset, so the selection starts at full size.
		splitPane.setDividerLocation(
				h ? csize.width + splitPane.getInsets().left : 
					csize.height + splitPane.getInsets().top);
		addAncestorListener(new AncestorAdapter() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				// Focus goes to the selection component once the pane is added to a hierarchy, so
				// keyboard input reaches it without a click.
				selectionComp.requestFocusInWindow();
			}
		});
	}
	
	@Override
	public boolean requestFocusInWindow() {
		return selectionComp.requestFocusInWindow();
	}

	@Override
	public void propertyChange(PropertyChangeEvent ev) {
		try {
			T value = retriever.getRelevantValue();
			Component preview = pe.extractPattern(value);
			previewPanel.removeAll();
			previewPanel.add(preview);
			previewPanel.validate();
			previewPanel.repaint();
			// Re-fired only after the preview is replaced, so listeners on this pane see the new
			// preview.
			firePropertyChange(ev.getPropertyName(), ev.getOldValue(), ev.getNewValue());
		}
		catch (IOException ex) {
			// PropertyChangeListener cannot throw checked exceptions, so the retriever's
			// IOException is rethrown unchecked.
			throw new RuntimeException(ex);
		}
	}

	@Override
	public T getRelevantValue() throws IOException {
		return retriever.getRelevantValue();
	}

	public Component getSelectionComponent() {
		return selectionComp;
	}
	
	public JSplitPane getJSplitPane() {
		return splitPane;
	}
	
	public ValueRetriever<T> getValueRetriever() {
		return retriever;
	}
	
	public static <T> T showSelectDialog(Component parent, String title, 
			Component selectionComp, ValueRetriever<T> retriever, 
			PatternExtractor<? super T, ? extends Component> pe, boolean resizable) {
		JPreviewPane<T> pp = new JPreviewPane<T>(selectionComp, retriever, pe);
		// The same retriever that drives the preview is passed on to FormHelper.showSelectDialog.
		return FormHelper.showSelectDialog(parent, title, pp, retriever, resizable);
	}
	
	public static PatternExtractor<Object, JComponent> getDefaultComponentExtractor() {
		return new PatternExtractor<Object, JComponent>() {
			@Override
			public JComponent extractPattern(final Object originalObject) {
				return Menus.getComponentFor(originalObject);
			}
		};
	}
}
