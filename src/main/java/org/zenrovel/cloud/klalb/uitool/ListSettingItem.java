/*
 * Builds a setting row holding a scrolling, transparent list over a caller-supplied model, with
 * add, edit and remove icon buttons stacked in a narrow column on the right. Subclasses decide how
 * entries are created and edited through createEmpty and runEdit. The row itself only removes
 * entries, and through doAdd it appends entries not already present. After a removal or a doAdd
 * call, the optional storeRecall callback is handed the list's currently selected value.
 */
package org.zenrovel.cloud.klalb.uitool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.zenrovel.cloud.network.klalb.ui.UIEnv;

public abstract class ListSettingItem<T> extends SettingItem {
	protected JList<T> list;
	/**
	 * Optional; when null, removals and additions are not reported.
	 */
	private Consumer<T> storeRecall;
    public JList<T> getList() {
		return list;
	}

	public ListSettingItem(String text, int w, int h, XDefaultListModel<T> lm) {
		this(text, UIEnv.getFont().deriveFont(15f), w, h, lm);
	}

	public ListSettingItem(String text, Font deriveFont, int w, int h, XDefaultListModel<T> lm) {
		super(text, deriveFont, w, h);
		list = new JList<T>(lm);
		JScrollPane js=  new JScrollPane(list);
		js.getViewport().setOpaque(false);
		js.setOpaque(false);
		js.setBackground(new Color(0,0,0,0));
		getPanel().add(js,BorderLayout.CENTER);
		list.setBorder(null);
		list.setOpaque(false);
		list.setBackground(new Color(0,0,0,0));
		label.setForeground(Color.GRAY);
		// Each button is 25x25 and its icon is scaled to 23x23, leaving a one-pixel margin on each
		// side.
		Dimension dss=new Dimension(25,25);;
		//Add
		JButton addButton=new JButton();addButton.setToolTipText(UIEnv.getRsb().getString("add"));
		try {
			// A missing resource makes ImageIO.read throw IllegalArgumentException; both that and
			// read errors are printed, and the button is left without an icon.
			addButton.setIcon(new ImageIcon(ImageIO.read(ListSettingItem.class.getResourceAsStream("/assets/add.png")).getScaledInstance(dss.width - 2, dss.height - 2,Image.SCALE_SMOOTH)));
		} catch (IOException e) {
			e.printStackTrace();
		}catch(IllegalArgumentException e) {e.printStackTrace();}
		addButton.setSize(dss);addButton.setPreferredSize(dss);
		addButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				var x=createEmpty();
				// Only the first element of the returned list is edited. A null or empty list does
				// nothing, and nothing is added to the model here.
				if(x!=null&&!x.isEmpty())
					runEdit(x.get(0));
			}
		});
		//Edit
		JButton jbedit=new JButton();jbedit.setToolTipText(UIEnv.getRsb().getString("edit"));
		try {
			jbedit.setIcon(new ImageIcon(ImageIO.read(ListSettingItem.class.getResourceAsStream("/assets/edit-fill.png")).getScaledInstance(dss.width - 2, dss.height - 2,Image.SCALE_SMOOTH)));
		} catch (IOException e) {
			e.printStackTrace();
		}catch(IllegalArgumentException e) {e.printStackTrace();}
		jbedit.setSize(dss);jbedit.setPreferredSize(dss);
		jbedit.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				T val = list.getSelectedValue();
				if(val!=null) {
					runEdit(val);
				}
			}
		});
		//Remove
		JButton removeButton=new JButton();removeButton.setToolTipText(UIEnv.getRsb().getString("remove"));
		try {
			removeButton.setIcon(new ImageIcon(ImageIO.read(ListSettingItem.class.getResourceAsStream("/assets/delete-bin-fill.png")).getScaledInstance(dss.width - 2, dss.height - 2,Image.SCALE_SMOOTH)));
		} catch (IOException e) {
			e.printStackTrace();
		}catch(IllegalArgumentException e) {e.printStackTrace();}
		removeButton.setSize(dss);removeButton.setPreferredSize(dss);
		removeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The index is -1 when nothing is selected, so the guard skips removal then.
				int v = list.getSelectedIndex();
				if(v>=0) {
					lm.remove(v);
					// The callback gets the selection left after the removal, which can be null,
					// not the removed element.
					if(storeRecall!=null)
						storeRecall.accept(list.getSelectedValue());
				}
			}
		});
		// At 30 pixels wide the flow layout fits one button per row, so the three buttons stack
		// vertically.
		JPanel jp=new JPanel();jp.setPreferredSize(new Dimension(30,h));
		FlowLayout flowLayout=((FlowLayout)jp.getLayout());
		flowLayout.setAlignment(FlowLayout.TRAILING);
		jp.setOpaque(false);
		getPanel().add(jp,BorderLayout.EAST);
		jp.add(addButton);jp.add(jbedit);jp.add(removeButton);
	}

	protected abstract void runEdit(T item);

	protected abstract List<T> createEmpty();

	public void doAdd(T v) {
		boolean b=true;
		// Duplicates are found by reference identity, so an equal but distinct object is still
		// appended.
		for(int i=0;i<list.getModel().getSize();i++) {
			if(list.getModel().getElementAt(i)==v) {
				b=false;break;
			}
		}if(b)
		((XDefaultListModel)list.getModel()).addElement(v);
		repaint();
		if(storeRecall!=null)
			storeRecall.accept(list.getSelectedValue());
	}
	
	public Consumer<T> getStoreRecall() {
		return storeRecall;
	}
	
	public void setStoreRecall(Consumer<T> storeRecall) {
		this.storeRecall = storeRecall;
	}
	private static final long serialVersionUID = 1L;

}
