/*
 * Builds a modal Swing dialog that edits a TemperatureSettings object in place. A transducer combo
 * box decides which of three sub-panels is shown: thermocouple, thermistor or RTD. Each control
 * writes its value straight into theSettings, combo boxes and check boxes as they change and text
 * fields when they lose focus. Every component is created lazily by a getter that caches it in a
 * field, so the constructor only asks for the back pane and the getters pull in everything else,
 * taking their starting values from theSettings. OK hides the dialog and keeps theSettings; Cancel
 * sets it to null first.
 */
package ex.scanner.configuration;

import static ex.spec.Dmm.VTEXDmmThermistorResistanceEnum.VTEXDmmThermistorUser;
import static ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeFixed;
import static ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum.VTEXDmmRefJunctionTypeInternal;
import static ex.spec.DmmConstants.VTEXDmmRtdTypeEnum.VTEXDmmRtdTypeUser;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeC;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeD;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeG;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeU;
import static ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum.VTEXDmmThermocoupleTypeV;
import static ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType2WireRtd;
import static ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType3WireRtd;
import static ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerType4WireRtd;
import static ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermistor;
import static ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum.VTEXDmmTransducerTypeThermocouple;

import ex.dmm.DmmCore.TemperatureSettings;
import ex.spec.Dmm;
import ex.spec.Dmm.VTEXDmmThermistorResistanceEnum;
import ex.spec.DmmConstants.VTEXDmmRefJunctionTypeEnum;
import ex.spec.DmmConstants.VTEXDmmRtdTypeEnum;
import ex.spec.DmmConstants.VTEXDmmThermocoupleTypeEnum;
import ex.spec.DmmConstants.VTEXDmmTransducerTypeEnum;
import ex.swing.TitledBorder;
import ex.util.Arrays;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Because the dialog is modal, the call that shows it blocks until OK or Cancel calls
 * setVisible(false), and the caller can then read theSettings.
 */
public class TemperatureDialog extends JDialog {

	private static final long serialVersionUID = -1L;
	
	/** Thermocouple types not offered in the type selection: C, D, G, U and V */
	private final static Object[] exclude = {
		VTEXDmmThermocoupleTypeC,
		VTEXDmmThermocoupleTypeD,
		VTEXDmmThermocoupleTypeG,
		VTEXDmmThermocoupleTypeU,
		VTEXDmmThermocoupleTypeV
	};

	/**
	 * This is the settings object that every listener below edits directly. After the dialog
	 * closes it refers to the constructor's object if OK was pressed, and it is null if Cancel was
	 * pressed.
	 */
	public TemperatureSettings theSettings = null;
	
	private JPanel buttonPanel = null;
	private Container backPane = null;
	private AbstractButton okButton = null;
	private AbstractButton cancelButton = null;
	
	private JPanel temperaturePanel = null;
	private JPanel thermocouplePanel = null;
	private JPanel thermistorPanel = null;
	private JPanel rtdPanel = null;

	private JComboBox transducerTypeComboBox = null;
	
	private JComboBox thermocoupleTypeComboBox = null;
	private JComboBox refJunctionTypeComboBox = null;
	private JTextField fixedReferenceTextField = null;
	
	private JComboBox thermistorResistanceComboBox = null;
	private JTextField thermistorATextField = null;
	private JTextField thermistorBTextField = null;
	private JTextField thermistorCTextField = null;
	private JCheckBox isThermistorRefJunCheckBox = null;

	private JComboBox rtdTypeComboBox = null;
	private JTextField rtdResistanceTextField = null;
	private JTextField rtdAlphaTextField = null;
	private JTextField rtdBetaTextField = null;
	private JTextField rtdDeltaTextField = null;
	private JCheckBox isRtdRefJunCheckBox = null;
	
	public TemperatureDialog( Frame frame, TemperatureSettings settings ) {
		super( frame, "Configure Temperature Settings", true );
		// theSettings must be assigned before getBackPane runs, because the component getters read
		// its fields for their starting values. A null settings argument therefore throws a
		// NullPointerException during construction.
		theSettings = settings;
		setContentPane( getBackPane() );
		setResizable( false );
		// pack sizes the dialog to its content, including only the sub-panel left visible by
		// setPanelsVisible.
		pack();
		getOkButton().requestFocus();
		// Centering comes after pack so that the final size is known when the dialog is placed
		// over the frame.
		setLocationRelativeTo( frame );
	}

	private Container getBackPane() {
		if ( backPane == null ) {
			backPane = Box.createVerticalBox();
			backPane.add( getTemperaturePanel() );
			backPane.add( getButtonPanel() );
		}
		return backPane;
	}
	
	
	private AbstractButton getOkButton() {
		if ( okButton == null ) {
			okButton = new JButton( "OK" );
			okButton.setName( "GreenButton" );
			okButton.setPreferredSize( new Dimension( 100, 20 ) );
			okButton.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					// Only hides the dialog. The values were already written into theSettings by
					// the listeners, so OK has nothing left to copy.
					setVisible( false );
				}
			});
		}
		return okButton;
	}

	
	private AbstractButton getCancelButton() {
		if ( cancelButton == null ) {
			cancelButton = new JButton( "Cancel" );
			cancelButton.setName( "RedButton" );
			cancelButton.setPreferredSize( new Dimension( 100, 20 ) );
			cancelButton.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					// Clearing the reference is how a cancel is marked. Changes made before this
					// point have already been written into the object passed to the constructor,
					// and this only drops this dialog's reference to it.
					theSettings = null;
					setVisible( false );
				}
			});
		}
		return cancelButton;
	}

	
	private JPanel getButtonPanel() {
		if ( buttonPanel == null ) {
			buttonPanel = new JPanel( new FlowLayout( FlowLayout.CENTER ) );
			buttonPanel.add( getOkButton() );
			buttonPanel.add( getCancelButton() );
		}
		return buttonPanel;
	}

	
	private JPanel getThermocouplePanel() {
		if ( thermocouplePanel == null ) {
			thermocouplePanel = new JPanel();
			thermocouplePanel.setLayout( new GridBagLayout() );
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets( 4, 4, 4, 4 );
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			thermocouplePanel.add( new JLabel( "TC Type" ), c );
			c.gridx++;
			thermocouplePanel.add( getThermocoupleTypeComboBox(), c );
			// This steps back to column 0, so the remaining label, combo box and text field each
			// span both columns on their own row.
			c.gridx--;
			c.gridy++;
			c.gridwidth = 2;
			thermocouplePanel.add( new JLabel( "Reference Junction" ), c );
			c.gridy++;
			thermocouplePanel.add( getRefJunctionTypeComboBox(), c );
			c.gridy++;
			thermocouplePanel.add( new JLabel( "Fixed Reference Junction" ), c );
			c.gridy ++;
			thermocouplePanel.add( getFixedReferenceTextField(), c );
			// The panel starts hidden, and setPanelsVisible decides whether it is shown.
			thermocouplePanel.setVisible( false );
		}
		return thermocouplePanel;
	}


	private JPanel getThermistorPanel() {
		if ( thermistorPanel == null ) {
			thermistorPanel = new JPanel();
			thermistorPanel.setLayout( new GridBagLayout() );
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets( 4, 4, 4, 4 );
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			thermistorPanel.add( new JLabel( "R" ), c );
			c.gridy++;
			thermistorPanel.add( new JLabel( "A" ), c );
			c.gridy++;
			thermistorPanel.add( new JLabel( "B" ), c );
			c.gridy++;
			thermistorPanel.add( new JLabel( "C" ), c );
			c.gridy++;
			// The check box takes row 4 across both columns, below the four labels. The value
			// widgets are then placed in column 1 starting again at row 0.
			c.gridwidth = 2;
			thermistorPanel.add( getThermistorIsRefJunCheckBox(), c );
			c.gridy = 0;
			c.gridx++;
			thermistorPanel.add( getThermistorResistanceComboBox(), c );
			c.gridy++;
			thermistorPanel.add( getThermistorATextField(), c );
			c.gridy++;
			thermistorPanel.add( getThermistorBTextField(), c );
			c.gridy++;
			thermistorPanel.add( getThermistorCTextField(), c );
			c.gridy++;
			thermistorPanel.setVisible( false );
		}
		return thermistorPanel;
	}

	
	private JPanel getRtdPanel() {
		if ( rtdPanel == null ) {
			rtdPanel = new JPanel();
			rtdPanel.setLayout( new GridBagLayout() );
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets( 4, 4, 4, 4 );
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			rtdPanel.add( new JLabel( "Type" ), c );
			c.gridy++;
			rtdPanel.add( new JLabel( "R" ), c );
			c.gridy++;
			// The RTD coefficient labels are the Greek letters alpha, beta and delta, written as
			// Unicode escapes.
			rtdPanel.add( new JLabel( "\u03B1" ), c );
			c.gridy++;
			rtdPanel.add( new JLabel( "\u03B2" ), c );
			c.gridy++;
			rtdPanel.add( new JLabel( "\u03B4" ), c );
			c.gridy = 0;
			c.gridx++;
			rtdPanel.add( getRtdTypeComboBox(), c );
			c.gridy++;
			rtdPanel.add( getRtdResistanceTextField(), c );
			c.gridy++;
			rtdPanel.add( getRtdAlphaTextField(), c );
			c.gridy++;
			rtdPanel.add( getRtdBetaTextField(), c );
			c.gridy++;
			rtdPanel.add( getRtdDeltaTextField(), c );
			c.gridy++;
			c.gridwidth = 2;
			c.gridx = 0;
			rtdPanel.add( getRtdIsRefJunCheckBox(), c );
			// Like the other two sub-panels, this one is created hidden, and setPanelsVisible
			// reveals it for the RTD transducer types.
			rtdPanel.setVisible( false );
		}
		return rtdPanel;
	}

	
	public JPanel getTemperaturePanel() {
		if ( temperaturePanel == null ) {
			temperaturePanel = new JPanel();
			temperaturePanel.setLayout( new GridBagLayout() );
			temperaturePanel.setBorder( new TitledBorder( "Temperature", TitledBorder.Type.Secondary ) );
			GridBagConstraints c = new GridBagConstraints();
			c.fill = GridBagConstraints.BOTH;
			c.insets = new Insets( 4, 4, 4, 4 );
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.gridheight = 1;
			temperaturePanel.add( new JLabel( "Transducer" ), c );
			c.gridx++;
			// Building the transducer combo box calls setPanelsVisible. That call creates all
			// three sub-panels before the following lines add them, and those lines then get the
			// cached instances.
			temperaturePanel.add( getTransducerTypeComboBox(), c );
			c.gridy++;
			c.gridx--;
			c.gridwidth = 2;
			// All three sub-panels go into the same grid cell. GridBagLayout skips invisible
			// components, so only the panel shown for the current transducer takes up that space.
			temperaturePanel.add( getThermocouplePanel(), c );
			temperaturePanel.add( getThermistorPanel(), c );
			temperaturePanel.add( getRtdPanel(), c );
		}
		return temperaturePanel;
	}
	
	
	public JComboBox getTransducerTypeComboBox() {
		if ( transducerTypeComboBox == null ) {
			transducerTypeComboBox = new JComboBox( VTEXDmmTransducerTypeEnum.values() );
			// setSelectedItem selects the stored transducer if it is in the list, and the panels
			// are then set to match it before any listener is attached.
			transducerTypeComboBox.setSelectedItem( theSettings.transducer );
			setPanelsVisible( theSettings.transducer );
			transducerTypeComboBox.addItemListener( new ItemListener() {
				public void itemStateChanged( ItemEvent e ) {
					// JComboBox fires this twice per user change, once to deselect the old item
					// and once to select the new one. Both calls read getSelectedItem, so both
					// store the new value.
					theSettings.transducer = (VTEXDmmTransducerTypeEnum) transducerTypeComboBox.getSelectedItem();
					setPanelsVisible( theSettings.transducer );
				}
			});
		}
		return transducerTypeComboBox;
	}
	
	
	public void setPanelsVisible( VTEXDmmTransducerTypeEnum type ) {
		// Each panel is shown only when the type matches it. For example, a 3-wire RTD type hides
		// the thermocouple and thermistor panels and shows the RTD panel. A type that matches none
		// of the checks hides all three.
		getThermocouplePanel().setVisible( type == VTEXDmmTransducerTypeThermocouple );
		getThermistorPanel().setVisible( type == VTEXDmmTransducerTypeThermistor );
		getRtdPanel().setVisible( 
				type == VTEXDmmTransducerType2WireRtd ||
				type == VTEXDmmTransducerType3WireRtd ||
				type == VTEXDmmTransducerType4WireRtd
				);
		// Repacking resizes the dialog to fit the panel now shown, since the three panels differ
		// in size.
		pack();
	}
	

	public JComboBox getThermocoupleTypeComboBox() {
		if ( thermocoupleTypeComboBox == null ) {
			// The box starts empty and is filled with each thermocouple type not in exclude, in
			// enum order. The first item added becomes the selection.
			thermocoupleTypeComboBox = new JComboBox();
			for ( VTEXDmmThermocoupleTypeEnum e : VTEXDmmThermocoupleTypeEnum.values() )
				if ( !Arrays.contains( exclude, e ) ) 
					thermocoupleTypeComboBox.addItem( e );
			// If the stored type is one of the excluded ones, it is not in the list, so this call
			// leaves the first entry selected. theSettings.thermocouple keeps the stored value
			// until the user picks an entry.
			thermocoupleTypeComboBox.setSelectedItem( theSettings.thermocouple );
			thermocoupleTypeComboBox.addItemListener( new ItemListener() {
				public void itemStateChanged( ItemEvent e ) {
					theSettings.thermocouple = (VTEXDmmThermocoupleTypeEnum) thermocoupleTypeComboBox.getSelectedItem();
				}
			});
		}
		return thermocoupleTypeComboBox;
	}
	
	
	/**
	 * The Internal reference junction is removed from the choices. If the stored value is
	 * Internal, the box falls back to its first entry, and theSettings takes that entry too. The
	 * fixed-reference field is editable only while Fixed is chosen, both at build time and after
	 * each change.
	 */
	public JComboBox getRefJunctionTypeComboBox() {
		if ( refJunctionTypeComboBox == null ) {
			refJunctionTypeComboBox = new JComboBox( VTEXDmmRefJunctionTypeEnum.values() );
			refJunctionTypeComboBox.removeItem( VTEXDmmRefJunctionTypeInternal );
			refJunctionTypeComboBox.setSelectedItem( theSettings.referenceJunction );
			// Reading the selection back makes theSettings agree with what the box shows when the
			// stored value was not in the list.
			theSettings.referenceJunction = (VTEXDmmRefJunctionTypeEnum) refJunctionTypeComboBox.getSelectedItem();
			getFixedReferenceTextField().setEnabled( theSettings.referenceJunction == VTEXDmmRefJunctionTypeFixed );
			refJunctionTypeComboBox.addItemListener( new ItemListener() {
				public void itemStateChanged( ItemEvent e ) {
					theSettings.referenceJunction = (VTEXDmmRefJunctionTypeEnum) refJunctionTypeComboBox.getSelectedItem();
					getFixedReferenceTextField().setEnabled( theSettings.referenceJunction == VTEXDmmRefJunctionTypeFixed );
				}
			});
		}
		return refJunctionTypeComboBox;
	}
	
	
	/**
	 * The A, B and C coefficient fields can be edited only for the user resistance choice. Their
	 * text and stored values are kept while they are disabled.
	 */
	public void setThermistorCoeffsEnabled( Dmm.VTEXDmmThermistorResistanceEnum res ) {
		getThermistorATextField().setEnabled( res == VTEXDmmThermistorUser );
		getThermistorBTextField().setEnabled( res == VTEXDmmThermistorUser );
		getThermistorCTextField().setEnabled( res == VTEXDmmThermistorUser );
	}
	
	
	public JComboBox getThermistorResistanceComboBox() {
		if ( thermistorResistanceComboBox == null ) {
			thermistorResistanceComboBox = new JComboBox( VTEXDmmThermistorResistanceEnum.values() );
			thermistorResistanceComboBox.setSelectedItem( theSettings.thermistorResistance );
			// Enabling is applied once for the stored resistance and then again on every change
			// through the listener.
			setThermistorCoeffsEnabled( theSettings.thermistorResistance );
			thermistorResistanceComboBox.addItemListener( new ItemListener() {
				public void itemStateChanged( ItemEvent e ) {
					theSettings.thermistorResistance = (Dmm.VTEXDmmThermistorResistanceEnum) thermistorResistanceComboBox.getSelectedItem();
					setThermistorCoeffsEnabled( theSettings.thermistorResistance );
				}
			});
		}
		return thermistorResistanceComboBox;
	}
	
	
	public JTextField getThermistorATextField() {
		if ( thermistorATextField == null ) {
			// The field shows the stored value in Double.toString form, for example "0.0" for
			// zero.
			thermistorATextField = new JTextField( Double.toString( theSettings.thermistorA ) );
			thermistorATextField.addFocusListener( new FocusListener() {
				public void focusGained( FocusEvent e ) { }
				public void focusLost( FocusEvent e ) {
					// The text is committed only when focus leaves the field, so typing alone
					// changes nothing in theSettings. Double.valueOf ignores surrounding
					// whitespace and accepts forms such as "1e-3" or "NaN".
					try {
						theSettings.thermistorA = Double.valueOf( thermistorATextField.getText().toString() ); 
					} catch ( NumberFormatException nfe ) {
						// Text that does not parse, such as "abc" or an empty field, is replaced
						// by the last stored value, and theSettings is left unchanged.
						thermistorATextField.setText( Double.toString( theSettings.thermistorA ) );
					}
				}
			});
		}
		return thermistorATextField;
	}
	
	
	public JTextField getThermistorBTextField() {
		if ( thermistorBTextField == null ) {
			thermistorBTextField = new JTextField( Double.toString( theSettings.thermistorB ) );
			thermistorBTextField.addFocusListener( new FocusListener() {
				public void focusGained( FocusEvent e ) { }
				public void focusLost( FocusEvent e ) {
					try {
						// This follows the same rule as the A field: the value is stored on focus
						// loss, and text that fails to parse is put back to the previous value.
						theSettings.thermistorB = Double.valueOf( thermistorBTextField.getText().toString() ); 
					} catch ( NumberFormatException nfe ) {
						thermistorBTextField.setText( Double.toString( theSettings.thermistorB ) );
					}
				}
			});
		}
		return thermistorBTextField;
	}
	
	
	public JTextField getThermistorCTextField() {
		if ( thermistorCTextField == null ) {
			thermistorCTextField = new JTextField( Double.toString( theSettings.thermistorC ) );
			thermistorCTextField.addFocusListener( new FocusListener() {
				public void focusGained( FocusEvent e ) { }
				public void focusLost( FocusEvent e ) {
					try {
						// This follows the same rule as the A field: the value is stored on focus
						// loss, and text that fails to parse is put back to the previous value.
						theSettings.thermistorC = Double.valueOf( thermistorCTextField.getText().toString() ); 
					} catch ( NumberFormatException nfe ) {
						thermistorCTextField.setText( Double.toString( theSettings.thermistorC ) );
					}
				}
			});
		}
		return thermistorCTextField;
	}

	
	/**
	 * The four RTD coefficient fields can be edited only when the user RTD type is selected. For
	 * the other types they stay visible but disabled.
	 */
	public void setRtdCoeffsEnabled( VTEXDmmRtdTypeEnum type ) {
		getRtdResistanceTextField().setEnabled( type == VTEXDmmRtdTypeUser );
		getRtdAlphaTextField().setEnabled( type == VTEXDmmRtdTypeUser );
		getRtdBetaTextField().setEnabled( type == VTEXDmmRtdTypeUser );
		getRtdDeltaTextField().setEnabled( type == VTEXDmmRtdTypeUser );
	}
	
	
	public JComboBox getRtdTypeComboBox() {
		if ( rtdTypeComboBox == null ) {
			rtdTypeComboBox = new JComboBox( VTEXDmmRtdTypeEnum.values() );
			rtdTypeComboBox.setSelectedItem( theSettings.rtdType );
			// The fields are enabled for the stored type before the listener is attached, so the
			// first view already matches theSettings.rtdType.
			setRtdCoeffsEnabled( theSettings.rtdType );
			rtdTypeComboBox.addItemListener( new ItemListener() {
				public void itemStateChanged( ItemEvent e ) {
					theSettings.rtdType = (VTEXDmmRtdTypeEnum) rtdTypeComboBox.getSelectedItem();
					setRtdCoeffsEnabled( theSettings.rtdType );
				}
			});
		}
		return rtdTypeComboBox;
	}
	
	
	public JTextField getRtdResistanceTextField() {
		if ( rtdResistanceTextField == null ) {
			rtdResistanceTextField = new JTextField( Double.toString( theSettings.rtdResistance ) );
			rtdResistanceTextField.addFocusListener( new FocusListener() {
				public void focusGained( FocusEvent e ) { }
				public void focusLost( FocusEvent e ) {
					try {
						// The value is stored on focus loss. Text that fails to parse, including
						// an empty field, puts back the previous resistance.
						theSettings.rtdResistance = Double.valueOf( rtdResistanceTextField.getText().toString() ); 
					} catch ( NumberFormatException nfe ) {
						rtdResistanceTextField.setText( Double.toString( theSettings.rtdResistance ) );
					}
				}
			});
		}
		return rtdResistanceTextField;
	}

	
	public JTextField getRtdAlphaTextField() {
		if ( rtdAlphaTextField == null ) {
			rtdAlphaTextField = new JTextField( Double.toString( theSettings.rtdAlpha ) );
			rtdAlphaTextField.addFocusListener( new FocusListener() {
				public void focusGained( FocusEvent e ) { }
				public void focusLost( FocusEvent e ) {
					try {
						// The same commit-on-focus-loss and restore-on-parse-failure rule applies
						// to alpha.
						theSettings.rtdAlpha = Double.valueOf( rtdAlphaTextField.getText().toString() ); 
					} catch ( NumberFormatException nfe ) {
						rtdAlphaTextField.setText( Double.toString( theSettings.rtdAlpha ) );
					}
				}
			});
		}
		return rtdAlphaTextField;
	}

	
	public JTextField getRtdBetaTextField() {
		if ( rtdBetaTextField == null ) {
			rtdBetaTextField = new JTextField( Double.toString( theSettings.rtdBeta ) );
			rtdBetaTextField.addFocusListener( new FocusListener() {
				public void focusGained( FocusEvent e ) { }
				public void focusLost( FocusEvent e ) {
					try {
						// The same commit-on-focus-loss and restore-on-parse-failure rule applies
						// to beta.
						theSettings.rtdBeta = Double.valueOf( rtdBetaTextField.getText().toString() ); 
					} catch ( NumberFormatException nfe ) {
						rtdBetaTextField.setText( Double.toString( theSettings.rtdBeta ) );
					}
				}
			});
		}
		return rtdBetaTextField;
	}

	
	public JTextField getRtdDeltaTextField() {
		if ( rtdDeltaTextField == null ) {
			rtdDeltaTextField = new JTextField( Double.toString( theSettings.rtdDelta ) );
			rtdDeltaTextField.addFocusListener( new FocusListener() {
				public void focusGained( FocusEvent e ) { }
				public void focusLost( FocusEvent e ) {
					try {
						// The same commit-on-focus-loss and restore-on-parse-failure rule applies
						// to delta.
						theSettings.rtdDelta = Double.valueOf( rtdDeltaTextField.getText().toString() ); 
					} catch ( NumberFormatException nfe ) {
						rtdDeltaTextField.setText( Double.toString( theSettings.rtdDelta ) );
					}
				}
			});
		}
		return rtdDeltaTextField;
	}
	
	
	/**
	 * The reference junction combo box also calls this getter so it can set the field's enabled
	 * state, so the field can be created by either caller.
	 */
	public JTextField getFixedReferenceTextField() {
		if ( fixedReferenceTextField == null ) {
			fixedReferenceTextField = new JTextField( Double.toString( theSettings.fixedReference ) );
			fixedReferenceTextField.addFocusListener( new FocusListener() {
				public void focusGained( FocusEvent e ) { }
				public void focusLost( FocusEvent e ) {
					try {
						// This stores the fixed reference value even while the field is disabled,
						// although a disabled field does not normally take focus to lose it.
						theSettings.fixedReference = Double.valueOf( fixedReferenceTextField.getText().toString() ); 
					} catch ( NumberFormatException nfe ) {
						fixedReferenceTextField.setText( Double.toString( theSettings.fixedReference ) );
					}
				}
			});
		}
		return fixedReferenceTextField;
	}
	
	
	/**
	 * The thermistor and RTD panels each have an "Is Reference Junction" box, and both stand for
	 * the single isCJC flag.
	 */
	private JCheckBox getThermistorIsRefJunCheckBox() {
		if ( isThermistorRefJunCheckBox == null ) {
			isThermistorRefJunCheckBox = new JCheckBox( "Is Reference Junction" );
			isThermistorRefJunCheckBox.setSelected( theSettings.isCJC );
			isThermistorRefJunCheckBox.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					// This mirrors the state into the RTD panel's box so that both panels show the
					// same flag. setSelected does not fire an ActionEvent, so the two listeners do
					// not call each other in a loop.
					getRtdIsRefJunCheckBox().setSelected( isThermistorRefJunCheckBox.isSelected() );
					theSettings.isCJC = isThermistorRefJunCheckBox.isSelected();
				}
			});
		}
		return isThermistorRefJunCheckBox;
	}
	
	
	private JCheckBox getRtdIsRefJunCheckBox() {
		if ( isRtdRefJunCheckBox == null ) {
			isRtdRefJunCheckBox = new JCheckBox( "Is Reference Junction" );
			isRtdRefJunCheckBox.setSelected( theSettings.isCJC );
			isRtdRefJunCheckBox.addActionListener( new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					// This mirrors into the thermistor box, which is created here if it does not
					// exist yet.
					getThermistorIsRefJunCheckBox().setSelected( isRtdRefJunCheckBox.isSelected() );
					// The value comes from the thermistor box. The statement before it has just
					// set that box equal to this one, so the stored flag matches what the user
					// clicked.
					theSettings.isCJC = isThermistorRefJunCheckBox.isSelected();
				}
			});
		}
		return isRtdRefJunCheckBox;
	}
	
}
