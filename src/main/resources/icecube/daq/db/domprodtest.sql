-- DOM production test database: every table and column the
-- icecube.daq.db library reads and writes.
create table Laboratory(lab_id integer primary key, name varchar(64) not null,
  abbreviation char(1) not null, offset integer not null, range integer not null);
create table LabMachine(lab_id integer not null, machine varchar(255) not null);
create table Technician(tech_id integer primary key, name varchar(64) not null,
  lab_id integer not null);
create table ProductType(prodtype_id integer primary key, name varchar(64) not null,
  keyname varchar(64));
create table Product(prod_id integer primary key, prodtype_id integer not null,
  lab_id integer not null, hardware_serial varchar(64), tag_serial varchar(64));
create table Assembly(assem_id integer primary key, prod_id integer not null,
  tech_id integer not null, datetime timestamp not null);
create table AssemblyProduct(assem_id integer not null, prod_id integer not null);
create table STFParameter(stf_param_id integer primary key, name varchar(64) not null,
  description varchar(255), stf_paramtype_id integer not null, is_output tinyint not null,
  default_value varchar(255), min_value varchar(255), max_value varchar(255));
create table STFParamType(stf_paramtype_id integer primary key, name varchar(64) not null);
create table STFTest(stf_test_id integer auto_increment primary key, name varchar(64) not null);
create table STFResult(stf_result_id integer auto_increment primary key,
  stf_test_id integer not null, prod_id integer not null, lab_id integer not null,
  tech_id integer not null, temperature float not null, passed boolean not null,
  datetime timestamp not null);
create table STFResultParameter(stf_result_id integer not null, stf_param_id integer not null,
  value longvarchar not null);
insert into ProductType(prodtype_id,name,keyname)values(1,'DOM','DOM');
insert into ProductType(prodtype_id,name,keyname)values(2,'Main Board','Main Board');
insert into STFParamType(stf_paramtype_id,name)values(1,'integer');
insert into STFParamType(stf_paramtype_id,name)values(2,'real');
insert into STFParamType(stf_paramtype_id,name)values(3,'text');
insert into STFParamType(stf_paramtype_id,name)values(4,'data set');
commit;
