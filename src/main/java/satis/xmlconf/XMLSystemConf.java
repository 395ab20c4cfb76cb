package satis.xmlconf;

/**
 * System configuration access by id, plus defaults chosen by type.
 */
public  interface XMLSystemConf {

	public  Datas getConf(Long id);
	public void insertDefault(Long existId);
	public int updateData(Long id, Datas conf);
        public  Datas getDefault(int type); 
        public int savePollConfigAsDefault( Long objectID) throws Exception;
}
