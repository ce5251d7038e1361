/*
 * Reads fix (PTF) and product information from the local IBM i system through the IBM Toolbox for
 * Java and copies it into holder classes made only of strings. Each query method returns null
 * unless os.name is OS/400, opens its own AS400 connection to localhost and disconnects all
 * services on both the normal and the error path; errors are logged and also yield null. PTF
 * records share one mapping: a loaded status of "0" becomes Not loaded and leaves the other fields
 * empty, while any other status fills status text, date, product with description, feature, option
 * and releases. main prints the PTFs of three fixed products to standard output.
 */
package mvx.os.wm;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.PTF;
import com.ibm.as400.access.PTFGroup;
import com.ibm.as400.access.PTFGroupList;
import com.ibm.as400.access.Product;
import com.ibm.as400.access.ProductList;

import java.util.ArrayList;

import mvx.util.KQLOG;

public class PtfList {

	public static void main(String[] args) {
		PtfList list = new PtfList();
		list.printPtfsByProduct();
	}

	/**
	 * Passing *CURRENT as user and password makes the Toolbox connect as the user of the running
	 * job.
	 */
	public static final String ADDRESS = "localhost";
	public static final String USER = "*CURRENT";
	public static final String PWD = "*CURRENT";

	/**
	 * These product ids select which products printPtfsByProduct prints; no other method uses
	 * them.
	 */
	public static final String JAVA_TOOLBOX = "5722JC1";
	public static final String JAVA_DEVELOPER_KIT = "5722JV1";
	public static final String OS_400 = "5722SS1";

	/**
	 * Fields start as empty strings, so any value that is never set reads as "" rather than null.
	 */
	public static class PtfGroup {
		public String name = "";
		public String desc = "";
		public String level = "";
		public String status = "";
	}

	public static class ProductDesc {
		public String id = "";
		public String desc = "";
		public String feature = "";
		public String option = "";
		public String level = "";
	}

	/**
	 * Only installed products are requested. Of those, only the ones whose load state equals "90"
	 * are returned, and the description is read just for them.
	 */
	public ProductDesc[] listProducts() {

		String os = System.getProperty("os.name");
		if (!os.equals("OS/400"))
			return null;

		AS400 server = new AS400(ADDRESS, USER, PWD);
		ArrayList prods = new ArrayList(100);
		try {
			ProductList prodList = new ProductList(server);
			prodList.setProductFilter("*INSTLD");
			Product[] proda = prodList.getProducts();
			for (int i = 0; i < proda.length; i++) {
				Product prod = proda[i];
				ProductDesc p = new ProductDesc();
				p.id = prod.getProductID();
				p.feature = prod.getFeatureID();
				p.option = prod.getProductOption();
				p.level = prod.getReleaseLevel();
				if (prod.getLoadState().equals("90")) {
					p.desc = prod.getDescriptionText();
					prods.add(p);
				}
			}
		} catch (Exception e) {
			KQLOG.EX("Error while getting PTF groups", e);
			// The connection is released before the null return, so a failure does not leave
			// Toolbox services open.
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		return (ProductDesc[]) prods.toArray(new ProductDesc[prods.size()]);

	}

	public PtfGroup[] listPtfGroups() {

		String os = System.getProperty("os.name");
		if (!os.equals("OS/400"))
			return null;

		AS400 server = new AS400(ADDRESS, USER, PWD);
		PtfGroup[] groups = null;
		try {
			PTFGroupList pgList = new PTFGroupList(server);
			PTFGroup[] pga = pgList.getPTFGroup();
			// Builds one holder per group, in Toolbox order. The numeric group status is turned
			// into text below, and any code outside 1 to 6 shows as Unknown.
			groups = new PtfGroup[pga.length];
			for (int i = 0; i < pga.length; i++) {
				PTFGroup pg = pga[i];
				PtfGroup p = new PtfGroup();
				p.name = pg.getPTFGroupName();
				p.desc = pg.getPTFGroupDescription();
				// The group level is an int and is stored as its decimal text.
				p.level = Integer.toString(pg.getPTFGroupLevel());
				String status;
				switch (pg.getPTFGroupStatus()) {
				case 1:
					status = "Not applicable";
					break;
				case 2:
					status = "Supported only";
					break;
				case 3:
					status = "Not installed";
					break;
				case 4:
					status = "Installed";
					break;
				case 5:
					status = "In error";
					break;
				case 6:
					status = "Not found";
					break;
				default:
					status = "Unknown";
				}
				p.status = status;
				groups[i] = p;
			}
		} catch (Exception e) {
			KQLOG.EX("Error while getting PTF groups", e);
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		return groups;
	}

	public static class Ptf {
		public String id = "";
		public String status = "";
		public String date = "";
		public String product = "";
		public String feature = "";
		public String option = "";
		public String release = "";
		public String target = "";
	}

	/**
	 * Adds the superseding PTF id plus APAR, dependent, prerequisite and corequisite lists, each
	 * list stored as a single newline-separated string.
	 */
	public static class PtfDetails {
		public String id = "";
		public String status = "";
		public String date = "";
		public String product = "";
		public String feature = "";
		public String option = "";
		public String release = "";
		public String target = "";
		public String superseded = "";
		public String apars = "";
		public String dependents = "";
		public String prereqs = "";
		public String coreqs = "";
	}

	/**
	 * Builds one detailed record for ptfId. A PTF whose loaded status is "0" keeps only its id and
	 * Not loaded, while any other status fills every field.
	 */
	public PtfDetails getPtfDetails(String ptfId) {

		String os = System.getProperty("os.name");
		if (!os.equals("OS/400"))
			return null;

		AS400 server = new AS400(ADDRESS, USER, PWD);
		PtfDetails p = new PtfDetails();
		try {
			PTF ptf = new PTF(server, ptfId);
			p.id = ptf.getID();
			p.status = ptf.getLoadedStatus();
			if (!p.status.equals("0")) {
				// Status "6" becomes Superseded, with the superseding id stored in its own field;
				// any other code is replaced by the Toolbox status message.
				if (p.status.equals("6"))
					p.status = "Superseded";
				else
					p.status = ptf.getLoadedStatusMessage(p.status);
				// A null status date leaves date empty.
				if (ptf.getStatusDate() != null)
					p.date = ptf.getStatusDate().toString();
				p.product = ptf.getProductID();
				// Product id 5722999 gets a fixed Licensed Internal Code label. Any other id is
				// looked up as a Product so that its description can be appended, for example
				// "5722SS1 " followed by that text.
				if (p.product.equals("5722999"))
					p.product = p.product + " Licensed Internal Code";
				else {
					Product prod = new Product(server, p.product);
					if (prod.getDescriptionText() != null)
						p.product = p.product + " " + prod.getDescriptionText();
				}
				p.feature = ptf.getProductFeature();
				p.option = ptf.getProductOption();
				p.release = ptf.getReleaseLevel();
				p.target = ptf.getTargetRelease();
				// The loaded status is read again because p.status has already been replaced by
				// text above and no longer holds the code.
				if (ptf.getLoadedStatus().equals("6"))
					p.superseded = ptf.getSupersedingPTF();
				String[] apars = ptf.getAPARNumbers();
				String[] symptoms = ptf.getSymptomStrings();
				// APAR numbers and symptom strings are read as parallel arrays, giving one "APAR
				// symptom" line per index joined by newlines; the length check skips the separator
				// before the first line.
				for (int k = 0; k < apars.length; k++) {
					if (p.apars.length() > 0)
						p.apars += '\n';
					p.apars += apars[k] + " " + symptoms[k];
				}
				// Requisites are split into prerequisites and corequisites, and one that is
				// neither is dropped.
				PTF[] preReqs = ptf.getRequisitePTFs();
				for (int k = 0; k < preReqs.length; k++) {
					PTF preReq = preReqs[k];
					if (preReq.isPreRequisite()) {
						if (p.prereqs.length() > 0)
							p.prereqs += '\n';
						p.prereqs += preReq.getID();
					} else if (preReq.isCoRequisite()) {
						if (p.coreqs.length() > 0)
							p.coreqs += '\n';
						p.coreqs += preReq.getID();
					}
				}
				PTF[] dependents = ptf.getDependentPTFs();
				for (int k = 0; k < dependents.length; k++) {
					if (p.dependents.length() > 0)
						p.dependents += '\n';
					PTF dependent = dependents[k];
					p.dependents += dependent.getID();
				}
			} else {
				p.status = "Not loaded";
			}
		} catch (Exception e) {
			KQLOG.EX("Error while retrieving PTF details", e);
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		return p;
	}

	/**
	 * Scans all groups and uses only the first whose name equals groupName; if none matches, pa
	 * stays null, the same result as a failure.
	 */
	public Ptf[] listPtfsByGroup(String groupName) {

		String os = System.getProperty("os.name");
		if (!os.equals("OS/400"))
			return null;

		AS400 server = new AS400(ADDRESS, USER, PWD);
		Ptf[] pa = null;
		try {
			PTFGroupList pList = new PTFGroupList(server);
			PTFGroup[] groups = pList.getPTFGroup();
			for (int i = 0; i < groups.length; i++) {
				PTFGroup group = groups[i];
				if (group.getPTFGroupName().equals(groupName)) {
					PTF[] ptfs = group.getPTFs();
					pa = new Ptf[ptfs.length];
					for (int j = 0; j < ptfs.length; j++) {
						PTF ptf = ptfs[j];
						Ptf p = new Ptf();
						pa[j] = p;
						p.id = ptf.getID();
						p.status = ptf.getLoadedStatus();
						if (!p.status.equals("0")) {
							// Ptf has no superseded field, so for status "6" the superseding id
							// goes into the status text, as Superseded by followed by that id.
							if (p.status.equals("6"))
								p.status = "Superseded by "
										+ ptf.getSupersedingPTF();
							else
								p.status = ptf.getLoadedStatusMessage(p.status);
							if (ptf.getStatusDate() != null)
								p.date = ptf.getStatusDate().toString();
							p.product = ptf.getProductID();
							if (p.product.equals("5722999"))
								p.product = p.product + " Licensed Internal Code";
							else {
								Product prod = new Product(server, p.product);
								if (prod.getDescriptionText() != null)
									p.product = p.product + " "
											+ prod.getDescriptionText();
							}
							p.feature = ptf.getProductFeature();
							p.option = ptf.getProductOption();
							p.release = ptf.getReleaseLevel();
							p.target = ptf.getTargetRelease();
						} else {
							p.status = "Not loaded";
						}
					}
					break;
				}
			}
		} catch (Exception e) {
			KQLOG.EX("Error while listing PTFs", e);
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		return pa;
	}

	/**
	 * Reads the PTFs of one product option through a Product built from prodName and option.
	 * Unlike listPtfsByGroup, a product with no PTFs gives an empty array, not null.
	 */
	public Ptf[] listPtfsByProd(String prodName, String option) {

		String os = System.getProperty("os.name");
		if (!os.equals("OS/400"))
			return null;

		AS400 server = new AS400(ADDRESS, USER, PWD);
		ArrayList pa = new ArrayList(100);
		try {
			Product product = new Product(server, prodName, option);
			PTF[] ptfs = product.getPTFs(true);
			for (int j = 0; j < ptfs.length; j++) {
				PTF ptf = ptfs[j];
				Ptf p = new Ptf();
				pa.add(p);
				p.id = ptf.getID();
				p.status = ptf.getLoadedStatus();
				if (!p.status.equals("0")) {
					if (p.status.equals("6"))
						p.status = "Superseded by "
								+ ptf.getSupersedingPTF();
					else
						p.status = ptf.getLoadedStatusMessage(p.status);
					if (ptf.getStatusDate() != null)
						p.date = ptf.getStatusDate().toString();
					p.product = ptf.getProductID();
					if (p.product.equals("5722999"))
						p.product = p.product + " Licensed Internal Code";
					else {
						Product prod = new Product(server, p.product);
						if (prod.getDescriptionText() != null)
							p.product = p.product + " "
									+ prod.getDescriptionText();
					}
					p.feature = ptf.getProductFeature();
					p.option = ptf.getProductOption();
					p.release = ptf.getReleaseLevel();
					p.target = ptf.getTargetRelease();
				} else {
					p.status = "Not loaded";
				}
			}
		} catch (Exception e) {
			KQLOG.EX("Error while listing PTFs", e);
			server.disconnectAllServices();
			return null;
		}
		server.disconnectAllServices();
		return (Ptf[]) pa.toArray(new Ptf[pa.size()]);
	}

	/**
	 * Lists every product but prints PTFs only for the three ids above, one line per PTF with its
	 * fields. A PTF with a non-empty superseding id prints only that id; otherwise its APARs,
	 * requisites and dependents follow, one per line. Errors go to standard error, the connection
	 * is still closed and true is returned, so false only means the host is not OS/400.
	 */
	private boolean printPtfsByProduct() {
		String os = System.getProperty("os.name");

		if (!os.equals("OS/400"))
			return false;

		AS400 server = new AS400(ADDRESS, USER, PWD);

		try {

			ProductList pList = new ProductList(server);
			Product[] products = pList.getProducts();
			for (int i = 0; i < products.length; i++) {
				Product product = products[i];

				if (product.getProductID().equals(JAVA_TOOLBOX)
						|| product.getProductID().equals(JAVA_DEVELOPER_KIT)
						|| product.getProductID().equals(OS_400)) {

					PTF[] ptfs = product.getPTFs(true);
					for (int j = 0; j < ptfs.length; j++) {
						PTF ptf = ptfs[j];
						System.out.print("PTF: " + ptf.getID());
						System.out.print(" Status: "
								+ ptf.getLoadedStatusMessage(ptf
										.getLoadedStatus()));
						System.out.print(" Status Date: " + ptf.getStatusDate());
						System.out.print(" Product: " + ptf.getProductID() + " "
								+ product.getDescriptionText().trim());
						System.out.print(" Feature: " + ptf.getProductFeature());
						System.out.print(" Option: " + ptf.getProductOption());
						System.out.print(" Release: " + ptf.getReleaseLevel());
						System.out.println(" Target Release: "
								+ ptf.getTargetRelease());

						if (!ptf.getSupersedingPTF().equals("")) {
							System.out.println(" Superseding PTF: "
									+ ptf.getSupersedingPTF());
						} else {
							String[] apars = ptf.getAPARNumbers();
							String[] symptoms = ptf.getSymptomStrings();
							for (int k = 0; k < apars.length; k++) {
								System.out.println(" Solves APAR: " + apars[k]
										+ " " + symptoms[k]);
							}
							PTF[] preReqs = ptf.getRequisitePTFs();
							for (int k = 0; k < preReqs.length; k++) {
								PTF preReq = preReqs[k];
								if (preReq.isPreRequisite()) {
									System.out.println(" Pre-requisite: "
											+ preReq.getID());
								} else if (preReq.isCoRequisite()) {
									System.out.println(" Co-requisite: "
											+ preReq.getID());
								}
							}
							PTF[] dependents = ptf.getDependentPTFs();
							for (int k = 0; k < dependents.length; k++) {
								PTF dependent = dependents[k];
								System.out.println(" Dependent: "
										+ dependent.getID());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}

		server.disconnectAllServices();

		return true;
	}

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";
}
