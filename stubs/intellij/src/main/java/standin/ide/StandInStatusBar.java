// Stand-in for the IntelliJ Platform (the host IDE), written for the plug-ins in this repository: only what they call, on plain Swing.
package standin.ide;

import com.intellij.openapi.wm.StatusBar;
import com.intellij.openapi.wm.StatusBarWidget;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** The status bar of the window: each widget is a label that shows its icon and tooltip. */
public class StandInStatusBar extends JPanel implements StatusBar {
    private final Map<String, StatusBarWidget> widgets = new ConcurrentHashMap<>();
    private final Map<String, JLabel> labels = new ConcurrentHashMap<>();

    public StandInStatusBar() {
        super(new FlowLayout(FlowLayout.RIGHT, 4, 0));
    }

    public void addWidget(StatusBarWidget widget) {
        JLabel label = new JLabel();
        label.setName(widget.ID());
        widgets.put(widget.ID(), widget);
        labels.put(widget.ID(), label);
        label.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                StatusBarWidget.WidgetPresentation presentation = widget.getPresentation();
                if (presentation != null && presentation.getClickConsumer() != null) {
                    presentation.getClickConsumer().consume(e);
                }
            }
        });
        add(label);
        widget.install(this);
        refresh(widget.ID());
    }

    public JLabel getWidgetLabel(String widgetId) {
        return labels.get(widgetId);
    }

    public void updateWidget(String widgetId) {
        SwingUtilities.invokeLater(() -> refresh(widgetId));
    }

    private void refresh(String widgetId) {
        StatusBarWidget widget = widgets.get(widgetId);
        JLabel label = labels.get(widgetId);
        if (widget == null || label == null) return;
        StatusBarWidget.WidgetPresentation presentation = widget.getPresentation();
        // Only an icon presentation changes the label here; the IDE also shows a text
        // presentation's text in the status bar, which this stub leaves blank.
        if (presentation instanceof StatusBarWidget.IconPresentation iconPresentation) {
            label.setIcon(iconPresentation.getIcon());
        }
        if (presentation != null) label.setToolTipText(presentation.getTooltipText());
        label.repaint();
    }
}
