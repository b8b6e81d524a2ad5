CREATE TABLE CM01_LesseeCM (TID TEXT PRIMARY KEY, Key TEXT, Value TEXT, f_server_type TEXT DEFAULT '1', IsDelete TEXT DEFAULT '0');
CREATE TABLE SCM04_LesseeKey (TID TEXT PRIMARY KEY, CodeCategory TEXT, Key TEXT, Value TEXT, ShowType TEXT, LanguageKey TEXT, "Order" TEXT, IsEnabled TEXT DEFAULT '1', IsDelete TEXT DEFAULT '0', f_server_type TEXT DEFAULT '1');
CREATE TABLE SCM05_LesseeTreeKey (TID TEXT PRIMARY KEY, CodeCategory TEXT, Key TEXT, Value TEXT, ParentID TEXT, ShowType TEXT, LanguageKey TEXT, "Order" TEXT, IsEnabled TEXT DEFAULT '1', IsDelete TEXT DEFAULT '0', f_server_type TEXT DEFAULT '1');
CREATE TABLE MS03_Organization (TID TEXT PRIMARY KEY, OrgName TEXT, OrgNumber TEXT, OrgType TEXT, ParentID TEXT, IsEnabled TEXT DEFAULT '1', IsDelete TEXT DEFAULT '0', f_server_type TEXT DEFAULT '1');
CREATE VIEW MS03_Organization_MAIN_VIEW AS SELECT * FROM MS03_Organization WHERE f_server_type = '1';
CREATE TABLE RS01_Person_Org (TID TEXT PRIMARY KEY, PersonID TEXT, OrgID TEXT, PersonTypeKey TEXT, IsDelete TEXT DEFAULT '0', f_server_type TEXT DEFAULT '1');
CREATE VIEW RS01_Person_Org_MAIN_VIEW AS SELECT * FROM RS01_Person_Org WHERE f_server_type = '1';
CREATE TABLE RS08_Org_Customer (TID TEXT PRIMARY KEY, OrgID TEXT, CustomerID TEXT, IsDelete TEXT DEFAULT '0', f_server_type TEXT DEFAULT '1');
CREATE TABLE MS18_VisitCycle (TID TEXT PRIMARY KEY, AccountID TEXT, StartDate TEXT, EndDate TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS19_VisitPlan (TID TEXT PRIMARY KEY, AccountID TEXT, RouteID TEXT, CustomerID TEXT, VisitDate TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS20_Route (TID TEXT PRIMARY KEY, CycleID TEXT, RouteName TEXT, RouteType TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE TS339_ProductFreshnessRecordDetail (TID TEXT PRIMARY KEY, ProductFreshnessRecordID TEXT, ProductID TEXT, ManufactureDate TEXT, Count TEXT, Sequence TEXT, StockStatus TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE TS340_ProductFreshnessRecordPic (TID TEXT PRIMARY KEY, ProductFreshnessRecordID TEXT, ProductFreshnessRecordDetaiID TEXT, PhotoURL TEXT, ProductID TEXT, Sequence TEXT, StockStatus TEXT, IsDelete TEXT DEFAULT '0');
-- step 2
CREATE TABLE MS04_Role (TID TEXT PRIMARY KEY, RoleName TEXT, IsDelete TEXT DEFAULT '0', f_server_type TEXT DEFAULT '1');
CREATE TABLE RS05_Role_Menu (TID TEXT PRIMARY KEY, RoleID TEXT, MenuUrl TEXT, MenuName TEXT, Sequence TEXT, Permissions TEXT, IsDelete TEXT DEFAULT '0', f_server_type TEXT DEFAULT '1');
-- step 4: account, person, the account's roles, ID cards
CREATE TABLE MS01_Account (TID TEXT PRIMARY KEY, AccountName TEXT, PersonID TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS02_Person (TID TEXT PRIMARY KEY, PersonName TEXT, NiceName TEXT, Phone TEXT, Email TEXT, HeadImage TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE TS115_IdentityVerification (TID TEXT PRIMARY KEY, PersonID TEXT, IdCardName TEXT, IsValid TEXT, IsDelete TEXT DEFAULT '0');

CREATE TABLE MS27_Message (TID TEXT PRIMARY KEY, MessageTypeKey TEXT, Title TEXT, Content TEXT, SendTime TEXT, EndTime TEXT, IsDelete TEXT DEFAULT '0');
-- step 3
CREATE TABLE t_sync_task_record (f_id TEXT PRIMARY KEY, f_sync_type TEXT, f_status TEXT, f_status1 TEXT, f_status2 TEXT, f_response_code TEXT, f_response_code1 TEXT, f_response_code2 TEXT, f_response_message TEXT, f_response_message1 TEXT, f_response_message2 TEXT, f_last_update_time TEXT, f_last_update_time1 TEXT, f_last_update_time2 TEXT, f_sync_request_content TEXT, f_module_code TEXT, f_is_delete TEXT DEFAULT '0', f_create_time TEXT, f_upload_image_channel TEXT, f_upload_photoes TEXT);
CREATE TABLE t_sync_task_record_detail (f_id TEXT PRIMARY KEY, f_task_id TEXT, f_table_name TEXT, f_table_id TEXT);
CREATE TABLE t_sync_image_upload (f_id TEXT PRIMARY KEY, TaskID TEXT, PhotoUrl TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE t_table_metadata (f_id TEXT PRIMARY KEY, f_table_name TEXT, f_server_type TEXT, f_schema_version TEXT, f_last_update_time TEXT);
CREATE TABLE MS41_GPSAutoCollect (TID TEXT PRIMARY KEY, PersonID TEXT, Longitude TEXT, Latitude TEXT, Accuracy TEXT, CollectTime TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE RS22_Message_Recipient (TID TEXT PRIMARY KEY, MessageID TEXT, PersonID TEXT, MessageTypeKey TEXT, IsRead TEXT DEFAULT '0', ReadTime TEXT, IsUpload TEXT, IsDelete TEXT DEFAULT '0', f_server_type TEXT DEFAULT '1');
CREATE TABLE MS260_OptLog (TID TEXT PRIMARY KEY, PersonID TEXT, PersonName TEXT, OptDate TEXT, OptDateTime TEXT, OptType TEXT, OptBefore TEXT, OptAfter TEXT, LogKey TEXT, OptObject TEXT, OptObjectName TEXT, OptRemark TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE SS12_Domains (TID TEXT PRIMARY KEY, DomainName TEXT, DomainLogoUrl TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE SS13_LaunchPicture (TID TEXT PRIMARY KEY, PicUrl TEXT, StartTime TEXT, EndTime TEXT, IsDelete TEXT DEFAULT '0');
-- step 9: products and their units, customers, price and product groups, warehouses, menu permissions
CREATE TABLE MS06_Product (TID TEXT PRIMARY KEY, SKU TEXT, ProductName TEXT, ProductNumber TEXT, BarCode TEXT, Spec TEXT, Unit TEXT, PackageLevel TEXT, ProductBelongKey TEXT, ProductBelongName TEXT, ProductTypeKey TEXT, Price TEXT, MinPrice TEXT, MaxPrice TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS07_Customer (TID TEXT PRIMARY KEY, CustomerName TEXT, StatusKey TEXT, PriceCustomerGroupID TEXT, ProductCustomerGroupID TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE RS10_ProductPrice_CustomerGroup (TID TEXT PRIMARY KEY, CustomerGroupID TEXT, ProductID TEXT, Price TEXT, MinPrice TEXT, MaxPrice TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE RS11_ProductCustomerGroup_Product (TID TEXT PRIMARY KEY, CustomerGroupID TEXT, SKU TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS30_Warehouse (TID TEXT PRIMARY KEY, WarehouseName TEXT, IsVehicle TEXT DEFAULT '0', IsDelete TEXT DEFAULT '0');
-- step 10: the vehicle's delivery data (vehicle, its stock, customer groups, out-partners, delivery orders and notes)
CREATE TABLE MS09_Vehicle (TID TEXT PRIMARY KEY, VehicleNumber TEXT, VehicleName TEXT, WarehouseID TEXT, PersonID TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS33_Stock (TID TEXT PRIMARY KEY, WarehouseID TEXT, SKU TEXT, ProductID TEXT, StockStatus TEXT, Count TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE RS09_Customer_CustomerGroup (TID TEXT PRIMARY KEY, CustomerID TEXT, CustomerGroupID TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE TS106_VehicleOutPartnerDetail (TID TEXT PRIMARY KEY, VehicleID TEXT, PersonID TEXT, PersonName TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS92_DeliveryOrder (TID TEXT PRIMARY KEY, OrderNumber TEXT, CustomerID TEXT, CustomerName TEXT, OrderDate TEXT, TotalSum TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE TS34_DeliveryOrderDetail (TID TEXT PRIMARY KEY, DeliveryOrderID TEXT, SKU TEXT, ProductID TEXT, StockStatus TEXT, Count TEXT, Price TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS93_DeliveryOrderStatus (TID TEXT PRIMARY KEY, DeliveryOrderID TEXT, StatusKey TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE RS49_DeliveryTask_DeliveryOrder (TID TEXT PRIMARY KEY, DeliveryTaskID TEXT, DeliveryOrderID TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS166_DeliveryNote (TID TEXT PRIMARY KEY, DeliveryTaskID TEXT, NoteNumber TEXT, CustomerID TEXT, CustomerName TEXT, StatusKey TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE TS64_DeliveryNoteDetail (TID TEXT PRIMARY KEY, DeliveryNoteID TEXT, SKU TEXT, ProductID TEXT, StockStatus TEXT, Count TEXT, IsDelete TEXT DEFAULT '0');
-- step 6: close-store applications, their photos, fee agreements, BaiXiang closings, customer addresses
ALTER TABLE MS07_Customer ADD COLUMN CustomerAddress TEXT;
CREATE TABLE MS174_FeeAgreement (TID TEXT PRIMARY KEY, CustomerID TEXT, StartDate TEXT, EndDate TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS206_DisableCustomerApply (TID TEXT PRIMARY KEY, ApplyCustomerID TEXT, ApplyPersonID TEXT, ApplyAccountID TEXT, ApplyDateTime TEXT, ApplyReasonKey TEXT, ApplyPlatform TEXT, ApplyRemark TEXT, StatusKey TEXT, RepeatCustomerID TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE TS84_DisableCustomerDetail (TID TEXT PRIMARY KEY, ApplyID TEXT, PhotoUrl TEXT, Sequence TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE BAIXIANG01_CustomerClose (TID TEXT PRIMARY KEY, CustomerID TEXT, CloseStatu TEXT, ApplyDateTime TEXT, IsDelete TEXT DEFAULT '0');
-- step 11
CREATE TABLE MS137_WorkTemplate (TID TEXT PRIMARY KEY, TemplateName TEXT, WorkTypeKey TEXT, IsZhanShouMode TEXT DEFAULT '0', IsDelete TEXT DEFAULT '0');
CREATE TABLE MS138_WorkStep (TID TEXT PRIMARY KEY, WorkTemplateID TEXT, StepKey TEXT, StepTitle TEXT, StepGroupID TEXT, Sequence TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE MS31_SaleNote (TID TEXT PRIMARY KEY, SaleNumber TEXT, CustomerID TEXT, VisitID TEXT, OrderType TEXT, SaleDate TEXT, Remark TEXT, IsDelete TEXT DEFAULT '0');
CREATE TABLE TS09_SaleNoteDetail (TID TEXT PRIMARY KEY, SaleNoteID TEXT, ProductID TEXT, StockSatus TEXT, UseTypeKey TEXT, Count TEXT, Price TEXT, Remark TEXT, BarCode TEXT, SourceType TEXT, IsDelete TEXT DEFAULT '0');
