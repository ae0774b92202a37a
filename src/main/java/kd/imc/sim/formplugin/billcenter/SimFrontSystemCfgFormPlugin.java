/*
 * Keeps the required-field marks on a front-system configuration form in step with the chosen
 * abutment method, both when data is first bound and whenever abutment_method changes. One switch
 * decides whether the four database connection fields or the system URL field must be filled.
 */
package kd.imc.sim.formplugin.billcenter;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SimFrontSystemCfgFormPlugin extends AbstractFormPlugin{

	@Override
	public void afterBindData(EventObject e) {
		String abutmentMethod = (String)this.getModel().getValue("abutment_method");
		associationCheck(abutmentMethod);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if("abutment_method".equals(name)) {
			// Only the first entry of the change set is read.
			String newValue = (String)e.getChangeSet()[0].getNewValue();
			associationCheck(newValue);
		}
	}
	
	private void associationCheck(String abutmentMethod) {
		// A null method leaves the current marks as they are.
		if(abutmentMethod == null) {
			return;
		}
		// Methods 1, 2 and 4 require the database fields and free system_url, 3 does the reverse,
		// and any other value requires neither.
		switch(abutmentMethod) {
		case "1":
		case "2":
		case "4":
			setMustInputByJBDC(true);
			setMustInputByAPI(false);
			break;
		case "3":
			setMustInputByAPI(true);
			setMustInputByJBDC(false);
			break;
		default:
			setMustInputByJBDC(false);
			setMustInputByAPI(false);
			break;
		}
	}
	
	private void setMustInputByAPI(boolean flag) {
		TextEdit textEdit = this.getView().getControl("system_url");
		textEdit.setMustInput(flag);
	}
	
	private void setMustInputByJBDC(boolean flag) {
		TextEdit driver_name = this.getView().getControl("driver_name");
		driver_name.setMustInput(flag);
		TextEdit db_address = this.getView().getControl("db_address");
		db_address.setMustInput(flag);
		TextEdit db_username = this.getView().getControl("db_username");
		db_username.setMustInput(flag);
		TextEdit db_password = this.getView().getControl("db_password");
		db_password.setMustInput(flag);
	}
}
