/*
 * Keeps the state of one sensing device that can also drive an infrared air conditioner. That
 * state is status codes, four firmware version strings, space, location and equipment names with
 * images, environment readings and alert settings inside EnvStatus, a Scheduler, and a list of
 * paired IR equipment. Elements of the paired list and each schedule section's equipment are cast
 * to IRDeviceBase and checked by mIRDeviceName before being treated as IRAirConditioner. Changing
 * the temperature unit walks the paired equipment, the all-day section and every general section,
 * so their air conditioner temperatures follow the new unit. resetData clears readings and
 * versions, while names, images, the schedule and pairing survive.
 */
package com.pelretro.bpointservice.deviceInfo;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Iterator;

public class ComfortDevice extends DeviceBase {
	
	public enum Image
	{
		SPACE,
		LOCATION,
		EQUIPMENT;
	}
	public enum TemperatureUnit
	{
		C_DEGREE,
		F_DEGREE;
	}


	private int mBatteryStatus;
	
	private int mCCS811Status;
	
	private boolean mProximity;
	
	private String mD21Ver = "";
	private String miNetVer = "";
	private String m996BVer = "";
	private String m996AVer = "";
	
	private String mEquipment = ""; //ex:COMFORT
	
	private String mSpaceResIndex = "";
	private String mSpace = "";      //ex:Bed Room
	
	private String mLocationResIndex = "";
	private String mLocation = "";   //ex:East windows
	
	
	private Bitmap mSpaceImage;
	private Bitmap mLocationImage;
	
	private TemperatureUnit mTemperatureUnit;
	
	/**
	 * Fixed count of general schedule sections: it sizes the scheduler table, is the modulus when
	 * reSetSchedulerTime wraps, and is what getGeneralSchedulerCount reports.
	 */
	private static int mSchedulerMax = 3;
	
	private EnvStatus mEnvStatus;
	
	private Scheduler mScheduler;
	
	/**
	 * Every element is cast to IRDeviceBase when read, so any other object added here causes a
	 * ClassCastException in the lookups and in the unit change.
	 */
	private ArrayList<Object> mPairedEquipments;      //IRDeviceBase, IRAirConditioner
	private Object mReadyForPairEquipment; // IRDeviceBase, IRAirConditioner
	
	/**
	 * When a paired entry has mIRDeviceName equal to IRType, a new IRAirConditioner in the current
	 * unit is made with that entry's brand and code number. Otherwise "AIR_CONDITIONER" gets a
	 * fresh air conditioner with no copied codes, and any other type returns whatever was prepared
	 * before, which is null if nothing was.
	 */
	public Object CreatePreparePairEquipment(String IRType){
		for(int i = 0 ; i < mPairedEquipments.size() ; i++){
		  IRDeviceBase IRDeviceBase = (IRDeviceBase) mPairedEquipments.get(i);
		  if(IRDeviceBase.mIRDeviceName.equals(IRType)){
		     mReadyForPairEquipment = new IRAirConditioner(mTemperatureUnit);
		     ((IRDeviceBase)mReadyForPairEquipment).mBrand = IRDeviceBase.mBrand;
		     ((IRDeviceBase)mReadyForPairEquipment).mCodeNum = IRDeviceBase.mCodeNum;
		     return mReadyForPairEquipment;
		  }
		}
		if(IRType.equals("AIR_CONDITIONER")){
		    mReadyForPairEquipment = new IRAirConditioner(mTemperatureUnit);
		}
		return mReadyForPairEquipment;
	}
	
	public Object GetPreparePairEquipment(){
		return mReadyForPairEquipment;
	}
	
	/**
	 * Readings start as sentinels meaning no data: -127 for temperature and -1 for humidity, CO2
	 * and VOC. Notifications start off, with thresholds of 4000 for CO2 and 500 for VOC. The
	 * constructor and resetData set the same values, so a change to one belongs in both.
	 */
	private class EnvStatus{
		/** Temperature */
		private long mTemperature;
		/** Humidity */
		private int mRH;
		/** CO2 */
		private int mCO2;
		/** VOC */
		private int mVOC;
		
		/** CO2 notification enable */
		private boolean mBCO2NotiEnable;
		/** CO2 notification threshold */
		private int mCO2NotiThreshold;
		/** VOC notification enable */
		private boolean mBVOCNotiEnable;
		/** VOC notification threshold */
		private int mVOCNotiThreshold;
		
		EnvStatus(){
			mTemperature = -127;
			mRH = -1;
			mCO2 = -1;
			mVOC = -1;
			mBCO2NotiEnable = false;
			mCO2NotiThreshold = 4000;
			mBVOCNotiEnable = false;
			mVOCNotiThreshold = 500;
		}
		
		public void resetData(){
			mTemperature = -127;
			mRH = -1;
			mCO2 = -1;
			mVOC = -1;
			mBCO2NotiEnable = false;
			mCO2NotiThreshold = 4000;
			mBVOCNotiEnable = false;
			mVOCNotiThreshold = 500;
		}

	}
	
	/**
	 * Battery and CCS811 status start at -1, the same value resetData restores, and the equipment
	 * name starts as "COMFORT".
	 */
	public ComfortDevice(){
		super();
		
		mEquipment = "COMFORT";
		
		mBatteryStatus = -1;
		mCCS811Status = -1;
		
		mProximity = false;
		
		mTemperatureUnit = TemperatureUnit.C_DEGREE;
		
		mEnvStatus = new EnvStatus();
		
		mScheduler = new Scheduler();
		
		mPairedEquipments = new ArrayList<Object>();
	}
	
	/**
	 * Only the statuses, version strings and EnvStatus are reset; names, images, proximity, unit,
	 * scheduler and paired equipment keep their values.
	 */
	public void resetData(){
		mBatteryStatus = -1;
		mCCS811Status = -1;
		
		mD21Ver = "";
		miNetVer = "";
		m996BVer = "";
		m996AVer = "";
		
		mEnvStatus.resetData();
	}
	
	public void setSpaceName(String space){
		mSpace = space;	
	}
	
	public String getSpaceName(){
		return mSpace;	
	}
	
	
	public void setLocationName(String location){
		mLocation = location;	
	}
	
	public String getLocationName(){
		return mLocation;	
	}
	
	public void setSpaceResIndex(String resIndex){
		mSpaceResIndex = resIndex;	
	}
	
	public String getSpaceResIndex(){
		return mSpaceResIndex;	
	}
	
	public void setLocationResIndex(String resIndex){
		mLocationResIndex = resIndex;	
	}
	
	public String getLocationResIndex(){
		return mLocationResIndex;	
	}
	
	public void setEquipmentName(String equipment){
		mEquipment = equipment;	
	}
	
	public String getEquipmentName(){
		return mEquipment;	
	}
	
	/**
	 * EQUIPMENT falls into the default branch, so no image is stored for it.
	 */
	public void setImage(Image imageEnum, Bitmap bitmap){
		switch (imageEnum)
        {
            case SPACE:
                mSpaceImage = bitmap;
                break;

            case LOCATION:
                mLocationImage = bitmap;
                break;
            default:
            	break;
        }
	}
	
	/**
	 * Returns null for EQUIPMENT and for a kind whose image was never set.
	 */
	public Bitmap getImage(Image imageEnum){
		Bitmap bitmap = null;
		switch (imageEnum)
        {
            case SPACE:
                bitmap = mSpaceImage;
                break;

            case LOCATION:
                bitmap = mLocationImage;
                break;
            default:
            	break;
        }
		
		return bitmap;
	}
	

	public void setBatteryStatus(int power){
		mBatteryStatus = power;	
	}
	
	public int getBatteryStatus(){
		return mBatteryStatus;	
	}
	
	public void setCCS811Status(int power){
		mCCS811Status = power;	
	}
	
	public int getCCS811Status(){
		return mCCS811Status;	
	}
	
	/**
	 * The conversion runs only when the unit changes, and each air conditioner's mTemp must parse
	 * as an int. ChangeTemperatureUnit picks the direction from its argument, so both branches
	 * below make the same calls. For example, 77 to Celsius is (77-32)*5/9 = 25.
	 */
	public void setTemperatureUnit(TemperatureUnit unit){
		if(mTemperatureUnit != unit){
			for (Iterator<Object> iteratorObject = mPairedEquipments.iterator(); iteratorObject.hasNext();) {
				IRDeviceBase irDeviceBase = (IRDeviceBase) iteratorObject.next();
				if(irDeviceBase.mIRDeviceName.equals("AIR_CONDITIONER")){
					IRAirConditioner irAirConditioner = (IRAirConditioner) irDeviceBase;
					if(unit == TemperatureUnit.C_DEGREE){
						int temp = Integer.parseInt(irAirConditioner.mTemp);
						temp = ((temp - 32) * 5) / 9 ;
						irAirConditioner.mTemp = String.format("%d", temp);	
					}else if(unit == TemperatureUnit.F_DEGREE){
						int temp = Integer.parseInt(irAirConditioner.mTemp);
						temp = ((temp * 9) / 5) + 32;
						irAirConditioner.mTemp = String.format("%d", temp);	
					}
				}
			}
			if(unit == TemperatureUnit.C_DEGREE){
			    ScheduleSection allDaySection = mScheduler.getSection(Scheduler.ALL_DAY, -1);
			    allDaySection.ChangeTemperatureUnit(unit);
			    
			    ArrayList<ScheduleSection> scheduledTable = mScheduler.getSchedulerTable();
			    for(ScheduleSection scheduledSection : scheduledTable){
			    	scheduledSection.ChangeTemperatureUnit(unit);
			    }
			}else {
				ScheduleSection allDaySection = mScheduler.getSection(Scheduler.ALL_DAY, -1);
				allDaySection.ChangeTemperatureUnit(unit);
				
				 ArrayList<ScheduleSection> scheduledTable = mScheduler.getSchedulerTable();
				 for(ScheduleSection scheduledSection : scheduledTable){
				    	scheduledSection.ChangeTemperatureUnit(unit);
				    }
			}
		}
		
		// Set after the conversion, and also when the unit is unchanged; new air conditioners from
		// CreatePreparePairEquipment and AddEquipment take this unit.
		mTemperatureUnit = unit;	
	}
	
	public TemperatureUnit getTemperatureUnit(){
		return mTemperatureUnit;	
	}
	
	/**
	 * The Boolean argument is unboxed, so null throws a NullPointerException.
	 */
	public void setProximity(Boolean proximity){
		mProximity = proximity;	
	}
	
	public boolean getProximity(){
		return mProximity;	
	}
	
	public void setEnvTemperature(long temperature){
		mEnvStatus.mTemperature = temperature;	
	}
	
	public long getEnvTemperature(){
		return mEnvStatus.mTemperature;	
	}
	
	public void setEnvRH(int RH){
		mEnvStatus.mRH = RH;	
	}
	
	public int getEnvRH(){
		return mEnvStatus.mRH;	
	}
	
	public void setEnvCO2(int CO2){
		mEnvStatus.mCO2 = CO2;	
	}
	
	public int getEnvCO2(){
		return mEnvStatus.mCO2;	
	}
	
	public void setEnvCO2Notification(boolean enable){
		mEnvStatus.mBCO2NotiEnable = enable;	
	}
	
	public boolean getEnvCO2Notification(){
		return mEnvStatus.mBCO2NotiEnable;	
	}
	
	public void setEnvCO2NotiThreshold(int notiThreshold){
		mEnvStatus.mCO2NotiThreshold = notiThreshold;	
	}
	
	public int getEnvCO2NotiThreshold(){
		return mEnvStatus.mCO2NotiThreshold;	
	}
	
	public void setEnvVOC(int VOC){
		mEnvStatus.mVOC = VOC;	
	}
	
	public int getEnvVOC(){
		return mEnvStatus.mVOC;	
	}
	
	public void setEnvVOCNotification(boolean enable){
		mEnvStatus.mBVOCNotiEnable = enable;	
	}
	
	public boolean getEnvVOCNotification(){
		return mEnvStatus.mBVOCNotiEnable;	
	}
	
	public void setEnvVOCNotiThreshold(int notiThreshold){
		mEnvStatus.mVOCNotiThreshold = notiThreshold;	
	}
	
	public int getEnvVOCNotiThreshold(){
		return mEnvStatus.mVOCNotiThreshold;	
	}
	
	
	public int getGeneralSchedulerCount(){
		return  mSchedulerMax;
	}
		
	public Scheduler getScheduler(){
		return mScheduler;
	}
	
	public void setD21Ver(String ver){
		mD21Ver = ver;	
	}
	
	public String getD21Ver(){
		return mD21Ver;	
	}
	
	public void setiNetVer(String ver){
		miNetVer = ver;	
	}
	
	public String getiNetVer(){
		return miNetVer;	
	}
	
	public void set996BVer(String ver){
		m996BVer = ver;	
	}
	
	public String get996BVer(){
		return m996BVer;	
	}
	
	public void set996AVer(String ver){
		m996AVer = ver;	
	}
	
	public String get996AVer(){
		return m996AVer;	
	}
	
	/**
	 * Clearing first keeps at most one paired item, so GetPairedEquipmentCount then returns 0 or
	 * 1.
	 */
	public void AddPairedEquipment(Object pairedEquipment){
		mPairedEquipments.clear(); ///Consider multiple equipment at the same time
		mPairedEquipments.add(pairedEquipment);
	}
	
	public int GetPairedEquipmentCount(){
		return mPairedEquipments.size();
	}
	

	public ArrayList<Object> GetPairedEquipments(){
		return mPairedEquipments;
	}
	
	/**
	 * Returns the first paired item whose mIRDeviceName equals IRType, or null when none does.
	 */
	public IRDeviceBase GetPairedEquipment(String IRType){
		IRDeviceBase IRDeviceBase;
		for(int i = 0 ; i < mPairedEquipments.size() ; i++){
		    IRDeviceBase = (IRDeviceBase) mPairedEquipments.get(i);
		    if(IRDeviceBase.mIRDeviceName.equals(IRType)){
		    	 return IRDeviceBase;
		    }
		}
		return null;
		
	}
	
	/**
	 * An inner class so it can read mSchedulerMax; it holds one all-day section and a list of
	 * general sections addressed by list positions 0 to 2.
	 */
	@SuppressWarnings("Convert2Diamond")
	public class Scheduler{
		public static final int ALL_DAY = 0;
		public static final int GENERAL = 1;
		
		private ScheduleSection mAllDay;
		
		private ArrayList<ScheduleSection> mScheduleTable;
		
		/**
		 * For a general section, sets the stop time of the section before it to this section's
		 * start, wrapping around. For example, index 0 gives (-1+3)%3 = 2, so section 2 ends where
		 * section 0 begins. ALL_DAY changes nothing.
		 */
		public void reSetSchedulerTime(int type, int index){
			if(type == ALL_DAY){
			
			}else{
				//change time section
				int preSectionIndex = index - 1;
				if(preSectionIndex < 0){
					preSectionIndex = (preSectionIndex + mSchedulerMax) % mSchedulerMax;
				}else{
					preSectionIndex = preSectionIndex % mSchedulerMax;
				}
				mScheduleTable.get(preSectionIndex).mStopTime = mScheduleTable.get(index).mStartTime;
			}
		}
		
		private ScheduleSection getSection(int index){
			return mScheduleTable.get(index);
			
		}
		
		private ScheduleSection getAllDaySection(){
			return mAllDay;
			
		}
		
		public ArrayList<ScheduleSection> getSchedulerTable(){
			return mScheduleTable;
			
		}
		
		
		
		/**
		 * ALL_DAY ignores index, which is why callers pass -1; GENERAL treats index as a list
		 * position, and any other type returns null.
		 */
		public ScheduleSection getSection(int type, int index){
	        if (type == ALL_DAY)
	        {
	            return getAllDaySection();
	        }
	        else if (type == GENERAL)
	        {
	            return getSection(index);
	        }

	        return null;
			
		}
		
		/**
		 * The three general sections cover the day in eight-hour blocks. Their mIndex values are
		 * GENERAL, GENERAL+1 and GENERAL+2, while their list positions are 0 to 2.
		 */
		public Scheduler(){	
			mAllDay = new ScheduleSection(ALL_DAY, "0000", "2400", 0xFF00CC33);
			
			mScheduleTable = new ArrayList<ScheduleSection>(mSchedulerMax);
			
			mScheduleTable.add(new ScheduleSection(GENERAL, "0000", "0800", 0xFF9900));
			mScheduleTable.add(new ScheduleSection(GENERAL+1, "0800", "1600", 0xFF3300));
			mScheduleTable.add(new ScheduleSection(GENERAL+2, "1600", "2400", 0x33CCFF));
			
		}
	}

	/**
	 * A section starts disabled with no equipment; GetTemperature, SetTemperature and getIRCommand
	 * all read that equipment.
	 */
	@SuppressWarnings("Convert2Diamond")
	public class ScheduleSection{
		public int mIndex;
		public boolean bEnable;
		public String  mStartTime;  //"0000"-"2400"
		public String  mStopTime;   //"0000"-"2400"
		public int mColor;	
		
		public Object mEquipment;      //IRDeviceBase, IRAirConditioner
		
		public ScheduleSection(int index, String strStartTime, String strStopTime, int color){
			mIndex = index;
			bEnable = false;
			mStartTime = strStartTime;
			mStopTime = strStopTime;
			mColor = color;
			mEquipment = null;
		}
		
		public void SetEquipment(Object irEquipment){
			mEquipment= irEquipment;
		}

		
		/**
		 * Builds a separate air conditioner in the device's current unit with the paired one's
		 * brand and code number. A paired item named "AIR_CONDITIONER" must exist, since the
		 * lookup result is dereferenced.
		 */
		public void  AddEquipment(){
			IRAirConditioner equipmentForSchedule = new IRAirConditioner(mTemperatureUnit);
			equipmentForSchedule.mBrand = GetPairedEquipment("AIR_CONDITIONER").mBrand;
			equipmentForSchedule.mCodeNum = GetPairedEquipment("AIR_CONDITIONER").mCodeNum;
			mEquipment = equipmentForSchedule;
		}
		
		/**
		 * A section with no equipment, or with equipment that isn't an air conditioner, is left as
		 * it is; the argument is the new unit, so the stored value is converted from the other
		 * one.
		 */
		public void ChangeTemperatureUnit(TemperatureUnit temperatureUnit){
				if(mEquipment != null){
					IRDeviceBase IRDeviceBase = (IRDeviceBase)mEquipment;
					if(IRDeviceBase.mIRDeviceName.equals("AIR_CONDITIONER")) {
		                IRAirConditioner  irAirConditioner = (IRAirConditioner)mEquipment;
		                
		                if(temperatureUnit == TemperatureUnit.C_DEGREE){
		   					int temp = Integer.parseInt(irAirConditioner.mTemp);
		   					temp = ((temp - 32) * 5) / 9 ;
		   					irAirConditioner.mTemp = String.format("%d", temp);	
		       
		                }else if(temperatureUnit == TemperatureUnit.F_DEGREE){
		                	int temp = Integer.parseInt(irAirConditioner.mTemp);
		   					temp = ((temp * 9) / 5) + 32;
		   					irAirConditioner.mTemp = String.format("%d", temp);	
		                }
					}
				}
		}
		
		/**
		 * Returns "" when no equipment is set or it is not an air conditioner.
		 */
		public String GetTemperature(){
			
				IRDeviceBase irDeviceBase = (IRDeviceBase)mEquipment;
						if(irDeviceBase != null && irDeviceBase.mIRDeviceName.equals("AIR_CONDITIONER")) {
							IRAirConditioner irAirConditioner = (IRAirConditioner)mEquipment;
							return irAirConditioner.GetTemperature();
						}	
			return "";
		}
		
		/**
		 * mEquipment must be set first, since it is dereferenced without a null check; other
		 * equipment kinds are ignored.
		 */
		public void SetTemperature(String temperature){
			
			    IRDeviceBase irDeviceBase = (IRDeviceBase)mEquipment;
						if(irDeviceBase.mIRDeviceName.equals("AIR_CONDITIONER")) {
							IRAirConditioner irAirConditioner = (IRAirConditioner)mEquipment;
							irAirConditioner.SetTemperature(temperature);		
						}
		}
		
		/**
		 * Passes bEnable to GetDefaultCommand and returns "" for equipment other than an air
		 * conditioner; like SetTemperature, it needs mEquipment set.
		 */
		public String getIRCommand(){
			String irCommand = "";
			IRDeviceBase irDeviceBase = (IRDeviceBase)mEquipment;
						if(irDeviceBase.mIRDeviceName.equals("AIR_CONDITIONER")) {
							IRAirConditioner irAirConditioner = (IRAirConditioner)mEquipment;
							irCommand = irAirConditioner.GetDefaultCommand(bEnable);
						}	
			
			return irCommand;
		}

	}
}
