package net.fentalio.vsfa;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.example.haixiaotong.lh";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "LHCheXiaoNoAi";
  public static final int VERSION_CODE = 19187;
  public static final String VERSION_NAME = "4.1.19187(LH)";
  // Fields from product flavor: LHCheXiaoNoAi
  public static final String FLAVOR_default = "LH";
  public static final String FLAVOR_server = "CheXiao";
  public static final String FLAVOR_ai = "NoAi";
  public static final Boolean IS_DEV_FOR_BX = false;
  public static final Boolean IS_DEV_FOR_BX_SFA = false;
  public static final Boolean IS_DEV_FOR_BX_TGB = false;
  public static final Boolean IS_DEV_FOR_DSMC = false;
  public static final Boolean IS_DEV_FOR_JLB = false;
  public static final Boolean IS_DEV_FOR_JML = false;
  public static final Boolean IS_DEV_FOR_JMLJXS = false;
  public static final Boolean IS_DEV_FOR_JMLMF = false;
  public static final Boolean IS_DEV_FOR_JMLMP = false;
  public static final Boolean IS_DEV_FOR_JMLMP_JXS = false;
  public static final Boolean IS_DEV_FOR_JML_AI2 = false;
  public static final Boolean IS_DEV_FOR_LH = true;
  public static final Boolean IS_DEV_FOR_Server90 = false;
  public static final Boolean IS_DEV_FOR_Server_SFA_FangXiao = false;
  public static final Boolean IS_DEV_FOR_WeiLongCx = false;
}
