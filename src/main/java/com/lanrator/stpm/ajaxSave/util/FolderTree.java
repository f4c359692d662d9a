/*
 * Turns a LinkedHashMap of ItemData nodes into script text for a tree view. The text has a gFld
 * statement per node, an insFld line linking each child to its parent, and a closing
 * initializeTreeView() call. getFolderTree writes the root and removes it, then buildChildTree
 * walks the rest depth-first in map order, matching parentId to the current id.
 */
package com.lanrator.stpm.ajaxSave.util;

import com.lanrator.stpm.ajaxSave.Data.ItemData;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class FolderTree {
    /**
     * 该方法有两个参数，参数itemMap是如下一个LinkedHashMap:
     * key=data中的id,value=ItemData对象
     * 在ItemData对象中，包含了该文件(目录)对应的在data数据
     * @param itemMap data数据对应的LinkedHashMap
     * @param rootId 根节点的id
     * @return 生成的目录树脚本
     */
    public String getFolderTree(LinkedHashMap itemMap, String rootId) {
        // rootId must be a key in itemMap. A folder gets an empty url slot and a file gets its
        // url, so folder top with value Docs and icon 2 gives top=gFld("Docs","",2);.
        StringBuffer buf = new StringBuffer();
        
        // 将itemMap中key为"rootId"的数据删除
        itemMap.remove("rootId");
        
        // 获取rootId所在data的ItemData对象
        ItemData item = (ItemData)itemMap.get(rootId);
        
        // ItemData中的name、value、icon标识放到变量中，方便后面使用
        // 如果有url的话，在ItemData对象中也是有值的，会放到后面再使用
        String name = item.getName();
        String value = item.getValue();
        String iconNum = item.getIconNumber();
        
        // 如果是根节点的话，按照“root=gFld("value","iconNum);"的格式写入
        buf.append(name + "=gFld(\"" + value + "\",\"");
        if(item.getType().equalsIgnoreCase("FOLDER")){//是文件夹的话name值按照folder标识
            buf.append("\"," + iconNum + ");" + "\r\n");
        }
        else{//如果是文件，name值按照doc标识，并将url也写入
            buf.append(item.getUrl() + "\"," + iconNum + ");" + "\r\n");
        }
        // 如果是根节点的话，root在变量中有保存，将itemMap中key=rootId的数据删除
        itemMap.remove(rootId);
        
        // 当前rootId所在data中的子data，name作为参数传入
        buf.append(buildChildTree(itemMap, rootId, name));

        buf.append("initializeTreeView();\r\n");
        System.out.println(callCount);
        String retStr = buf.toString();
        // The caller's map is emptied here and cannot be reused.
        itemMap.clear();
        itemMap = null;
        return retStr;
    }
    
    /**
     * Counts buildChildTree calls over the instance's lifetime and is never reset.
     */
    private int callCount=0;
    
    /**
     * 该函数用来递归获取目录中的文件
     * @param itemMap 目录数据
     * @param rootId itemMap对应的rootId
     * @param rootName 该目录名字
     * @return
     */
    private String buildChildTree(LinkedHashMap itemMap, String rootId, String rootName) {
        // 调用一次就自增1
        ++ callCount;
        
        // Every call scans the whole map, so n nodes take about n full scans. Parent links must
        // form a tree, since a cycle would recurse without end.
        StringBuffer buf = new StringBuffer();
        
        // 循环整个目录
        for (Iterator iter = itemMap.keySet().iterator(); iter.hasNext();) {
            //获取某个目录对应的ItemData对象
            ItemData temp = (ItemData) itemMap.get((String)iter.next());
            
            //判断传进来的rootId是不是目录的直接上级，如果是才将该目录中的文件名获取出来
            //假设我们在根目录下建立了两个目录（topDir1,topDir2），在topDir1、topDir2下各自又建了两个文件
            //在这里假设我们点开了topDir1查看，果然rootId为topDir1，那么只将topDir1下的两个文件写入目录
            if(temp.getParentId().equals(rootId)){
                //生成类似：SoftComponent=gFld("SoftComponent","folder.gif");的字符串
                buf.append(temp.getName() + "=gFld(\""+temp.getValue()+"\",\"");
                if(temp.getType().equalsIgnoreCase("FOLDER")){//是文件夹
                    buf.append("\"," + temp.getIconNumber() +");\r\n");
                }
                else{//是文件
                    buf.append(temp.getUrl() + "\"," + temp.getIconNumber() +");"+"\r\n"); 
                }
                // 将生成的目录写入上级目录中
                buf.append("insFld("+rootName+","+temp.getName()+")\r\n");

                // 递归调用，传入当前节点的id和名字，生成下一级目录
                buf.append(buildChildTree(itemMap,temp.getId(),temp.getName()));
            }
        }
        return new String(buf);
    }
}
