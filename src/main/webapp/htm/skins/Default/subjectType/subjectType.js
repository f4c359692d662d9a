// 试卷结构表单：题量检查、合计，以及提交前拼出 tixing（题型列表）与 tiku（各题型所抽题库）
function f(name) {
	return document.examForm.elements[name];
}

function checkHaveRecords(sid, input, tid) {
	var n = parseInt(input.value, 10);
	if (isNaN(n) || n < 0) input.value = n = 0;
	if (n == 0) return;
	var tk = f('Tm_tx_' + tid + 'x').value;
	if (tk == '0') {
		alert('请先选择题库');
		input.value = 0;
		return;
	}
	var x = new XMLHttpRequest();
	x.open('GET', '/examajaxservlet?ajaxAction=getItemCount&tixing=' + sid + '&tiku=' + tk, false);
	x.send(null);
	var c = parseInt(x.responseText, 10) || 0;
	if (n > c) {
		alert('所选题库中该题型只有' + c + '道题');
		input.value = c;
	}
}

function checkTimuValue(tid) {
	var ids = f('timuList').value.split(',');
	for (var i = 0; i < ids.length; i++) {
		checkHaveRecords(ids[i], f('timushu_' + ids[i] + '_' + tid), tid);
		checktimushu('timushu_' + ids[i], tid);
	}
}

function checktimushu(total, tid) {
	var types = f('typeList').value.split(','), s = 0;
	for (var i = 0; i < types.length; i++) s += parseInt(f(total + '_' + types[i]).value, 10) || 0;
	f(total).value = s;
	var ids = f('timuList').value.split(','), fs = f('fsList').value.split(','), a = 0, sc = 0;
	for (var i = 0; i < ids.length; i++) {
		var n = parseInt(f('timushu_' + ids[i]).value, 10) || 0;
		a += n;
		sc += n * (parseFloat(fs[i]) || 0);
	}
	f('TotalAccount_val').value = a;
	f('TotalScore_val').value = sc;
}

function submitExam(action) {
	var subs = f('orderList').value.split('|'), types = f('typeList').value.split(','), tixing = [], tiku = [];
	for (var i = 0; i < subs.length; i++) {
		if (subs[i] == '') continue;
		var sid = subs[i].split('-a-')[0], tk = sid;
		tixing.push(subs[i] + '-a-' + f('timushu_' + sid).value + '-a-' + f('order_' + sid).value);
		for (var j = 0; j < types.length; j++) {
			var n = parseInt(f('timushu_' + sid + '_' + types[j]).value, 10) || 0, c = f('Tm_tx_' + types[j] + 'x').value;
			if (n > 0 && c != '0') tk += 'a' + types[j] + '-' + c + '-' + n;
		}
		tiku.push(tk);
	}
	f('tixing').value = tixing.join('|');
	f('tiku').value = tiku.join('|');
	f('ajaxAction').value = action;
	document.examForm.submit();
}
