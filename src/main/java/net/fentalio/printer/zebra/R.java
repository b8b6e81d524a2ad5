package net.fentalio.printer.zebra;

public final class R
{
    private R() {
    }
    
    public static final class string
    {
        public static int label_IsPrinting = 2131559668;
        public static int labe_info_UnsupportPrinterType = 2131559570;
        public static int label_info_ConnectPrinterFail = 2131559940;
        public static int label_info_IsClosingConnect = 2131559954;
        public static int label_info_IsGettingPrinterStatu = 2131559955;
        public static int label_info_PaperCoverIsNotOpen = 2131559969;
        public static int label_info_PrinterPaperOut = 2131559972;
        public static int label_info_ThereIsNoNeedToPrintContent = 2131559974;
        public static int label_info_UnknownAnomaly = 2131559975;
        public static int label_info_UnknownPrintTypeError = 2131559976;
        public static int label_info_isConnectPrinter = 2131559981;
        
        private string() {
        }
    }
}
