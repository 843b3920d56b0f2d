/*
 * Lists base64-encoded files from the screen's screen_data.files array and opens one when it is
 * tapped. Rows are rebuilt from recentDataArray, with one FileTableRowData per entry that
 * deserializes into a Base64File. A tap writes the decoded content to a file in the shared
 * directory and hands that file to a view intent, using a content type chosen from the file's
 * extension.
 */
package com.gardafen.members.sdk.controllers

import com.gardafen.members.sdk.R
import com.gardafen.members.sdk.api.ResponseFile
import com.gardafen.members.sdk.data.Base64File
import com.gardafen.members.sdk.data.rows.FileTableRowData
import com.gardafen.members.sdk.utils.FileUtils
import com.gardafen.members.sdk.utils.Misc
import com.gardafen.members.sdk.views.rows.TableRow
import org.json.JSONArray
import org.json.JSONObject

class FilesListViewController : ListViewController()
{

    companion object
    {
        const val NAME = "FilesListViewController"

        private const val KEY_FILES = "files"
        private const val SCREEN_ID = "FilesList"
    }



    override fun setDataRows()
    {
        tableRows.clear()
        recentDataArray?.let {
            for (i in 0 until it.length())
            {
                // getJSONObject throws if an entry is not an object; entries the deserializer
                // returns as null are skipped.
                val model = Base64File.JsonDeserializer.fromJson(it.getJSONObject(i))
                if (model != null)
                {
                    tableRows.add(FileTableRowData(model, this))
                }
            }
        }
    }



    /** A tapped file is written into the shared documents directory and opened as the type of its extension. */
    override fun onListRowClicked(row: TableRow?)
    {
        val file = (row?.getTag(R.id.table_row_key) as? FileTableRowData)?.file ?: return
        val outFile = FileUtils.createFileInSharedDir(mainAct, file.filename)
        FileUtils.decodeBase64(file.base64Content, outFile)
        // The match ignores case; an extension with no matching entry gives a null type.
        val type = ResponseFile.Extensions.values().firstOrNull { it.ext.equals(file.extension, true) }?.contentType
        Misc.actionViewIntent(mainAct, outFile, type, null)
    }



    override fun listTitle(isEmpty: Boolean): String
    {
        // Only the screen named FilesList uses its own title; other screens use the base title.
        return if (screenData.name == SCREEN_ID) screenData.title else super.listTitle(isEmpty)
    }



    override fun getListData(): JSONArray?
    {
        return (screenData.data["screen_data"] as? JSONObject)?.optJSONArray(KEY_FILES)
    }

}
