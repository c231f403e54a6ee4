/*
 * Plain holder for one list row: a display name, a type code and extra text, all set once by the
 * constructor.
 */
package jp.renvilia.timer;

//------------------------------------------------------------------
// ListViewにリスト内容を表示するためのデータ変換クラス

public class SDListData {
	String  strItemName;			// 項目名
	int		iType;					// 項目の種類
	String  strItemInfo;			// 項目の付加情報

	public SDListData(String strName, int iType, String strItemInfo){
		this.strItemName = strName;
		this.iType = iType;
		this.strItemInfo = strItemInfo;
	}
}
